package com.dalnelio.jjmht;

/**
 * Shows the track info dialog with only the audio item's own details.
 */
final class Shoutcastradio_1617284122_23c31a7362$17 implements Runnable {
    final Shoutcastradio_1617284122_23c31a7362 activity;
    final AudioItem item;

    Shoutcastradio_1617284122_23c31a7362$17(final Shoutcastradio_1617284122_23c31a7362 activity,
                                     final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same flow as the fetched-info callback, but without track data. Heading,
        // subheading and details are always empty.
        activity.removeDialog(3);
        Shoutcastradio_1617284122_23c31a7362.access$5200(activity);
        Shoutcastradio_1617284122_23c31a7362.access$5400(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoHeading = "";
        activity.trackInfoSubheading = "";
        activity.trackInfoDetails = "";

        activity.trackInfoNotes = "";
        activity.trackInfoDescription = item.description;

        Shoutcastradio_1617284122_23c31a7362.access$5000(activity);

        // The flag is set only after all fields are filled and before dialog 2 is shown.
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
    }
}
