package com.symelia.pikatperkutut.kututjuara;

/*
 * Track load listener for an audio item: passes loaded metadata to the
 * owner, and keeps the message of some load statuses.
 */
final class TrackLoadCallback implements TrackLoader.TrackLoadListener {
	final Audio275469 owner;
	final AudioItem item;

	TrackLoadCallback(Audio275469 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata meta) {
		owner.onTrackMetadata(item, meta);
	}

	@Override
	public final void onStatus(String msg, int status) {
		// only these statuses keep their message
		switch (status) {
			// Statuses -3 and -1 store their message in owner.metadataError. All other statuses
			// are ignored.
			case -3:
			case -1:
				owner.metadataError = msg;
			default:
		}
	}
}
