package com.symelia.pikatperkutut.kututjuara;

/*
 * Track load listener for an audio item: passes loaded metadata to the
 * owner, and keeps the stream URL for some load statuses.
 */
final class TrackLoadCallback implements HtmlFetchTask.TrackLoadListener {
	final Audio275469 owner;
	final AudioItem item;

	TrackLoadCallback(Audio275469 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ShoutcastMetadata meta) {
		owner.showTrackInfo(item, meta);
	}

	@Override
	public final void onFetchError(String url, int status) {
		// only these statuses keep the URL
		switch (status) {
			// Statuses -3 and -1 store the URL in owner.lastBadUrl. All other statuses
			// are ignored.
			case -3:
			case -1:
				owner.lastBadUrl = url;
			default:
		}
	}
}
