package com.dalnelio.jjmht;

/**
 * Callback that shows the track info dialog once the track info has been fetched.
 */
final class Shoutcastradio_1617284122_23c31a7362$16 implements ResultCallback {
    final Shoutcastradio_1617284122_23c31a7362 activity;
    final AudioItem item;

    Shoutcastradio_1617284122_23c31a7362$16(final Shoutcastradio_1617284122_23c31a7362 activity,
                                     final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo track) {
        // When the track is null, heading, subheading and details become empty strings rather than
        // null.
        activity.removeDialog(3);
        Shoutcastradio_1617284122_23c31a7362.access$5200(activity);
        activity.trackInfoTitle = item.title;
        if (track != null) {
            activity.trackInfoHeading = track.heading;
            activity.trackInfoSubheading = track.subheading;
            activity.trackInfoDetails = track.details;
        } else {
            activity.trackInfoHeading = "";
            activity.trackInfoSubheading = "";
            activity.trackInfoDetails = "";
        }
        activity.trackInfoNotes = "";
        activity.trackInfoDescription = item.description;

        Shoutcastradio_1617284122_23c31a7362.access$5000(activity);
        // Every trackInfo field is assigned before the availability flag is set and dialog 2 is
        // shown.
        activity.trackInfoAvailable = true;

        Shoutcastradio_1617284122_23c31a7362.access$5400(activity);
        activity.showDialog(2);
    }
}
