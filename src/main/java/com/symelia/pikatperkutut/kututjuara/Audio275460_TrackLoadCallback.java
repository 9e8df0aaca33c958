/*
 * Listener bound to one Audio275460 and one AudioItem for an HtmlFetchTask metadata fetch; a
 * loaded result goes to showTrackInfo with that item.
 */
package com.symelia.pikatperkutut.kututjuara;

	/**
	 * Forwards loaded track metadata to the activity and keeps the stream URL for some load errors.
	 */
	final class Audio275460_TrackLoadCallback implements com.symelia.pikatperkutut.kututjuara.HtmlFetchTask.TrackLoadListener 
	{
	    final AudioItem item;
	    final Audio275460 activity;
	    
	    Audio275460_TrackLoadCallback(Audio275460 audio275460, AudioItem audioitem)
	    {
	    	super();
	        activity = audio275460;
	        item = audioitem;
	    }

		@Override
		public final void onTrackLoaded(ShoutcastMetadata metadata)
		{
			activity.showTrackInfo(item, metadata);
		}
	
		@Override
		public final void onFetchError(String url, int errorCode)
		{
            // Only codes -3 and -1 keep the URL in lastBadUrl; every other code is dropped.
            switch(errorCode)
            {
            case -3 :
            case -1 :
            	// Only the most recent such URL is kept, since each -3 or -1 overwrites
            	// lastBadUrl.
            	activity.lastBadUrl = url;
            	break;

            default :
        		break;
            }
		}
	}
