/*
 * Shows a banner that paints the current ad thumbnail and rotates through the ad list on a timer.
 * When the current thumbnail or its image is null, it paints a bundled fallback image instead.
 * setAds stores the list, removes the pending timer entry by its id from the TimeKeeper queue, and
 * schedules a new one ads.position seconds ahead. Each timer event (8710000) advances adIndex,
 * invalidates the owner and schedules the next event, so the rotation keeps itself going. Key and
 * pointer input is turned into 1093638 commands for the host.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class AdBanner extends LayeredScreen {
    private Navigator host;

    private Image adImage;

    /**
     * Index into ads.thumbnails for the ad on show; wraps to 0 when it reaches ads.size, and
     * setAds resets it.
     */
    int adIndex = 0;

    /**
     * Set by the host when the banner has focus; while true, paint adds a red outline.
     */
    public boolean highlighted;

    ThumbnailList ads;
    /**
     * Id returned by TimeKeeper.schedule for the pending rotation, kept so setAds can find and
     * unlink that entry.
     */
    private int scheduleId;

    public AdBanner(MainCanvas context, Navigator host) {
        super(context);

        this.host = host;
        // Fallback image, used whenever the ad list has no image ready for adIndex.
        adImage = AppUtils2.createImage("/ads.png");
        Resources2.putObject("client3.ads.ui", this);
    }

    public final int handleEvent(int what, int arg0, int arg, int arg1, Object arg2, Object arg3, Object arg4) {
        int result = 0;

        switch (what) {
            case 108:
                Painter g = (Painter) arg2;

                g.setColor(0xffffff);
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

                Image image = null;
                if (ads != null) {
                    // The slot and its image are read under the list's lock so they are checked
                    // and taken together; nothing is drawn while ads is null.
                    synchronized (ads) {
                        if (ads != null && ads.thumbnails.length > 0 && ads.thumbnails[adIndex] != null &&
                                ads.thumbnails[adIndex].image != null) {
                            image = ads.thumbnails[adIndex].image;
                        } else {
                            image = adImage;
                        }
                    }
                    g.drawImage(image, bounds.width / 2, bounds.y + 1, 17);
                }

                if (highlighted) {
                    g.setColor(0xff0000);
                    g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
                }
                break;

            // Layout event: the width comes from arg0 and the height is one pixel more than the
            // chosen image, so a 40-pixel ad gives height 41. Bounds stay untouched while ads is
            // null.
            case 301:
                if (ads != null) {
                    synchronized (ads) {
                        if (ads != null && ads.thumbnails.length > 0 && ads.thumbnails[adIndex] != null &&
                                ads.thumbnails[adIndex].image != null) {
                            image = ads.thumbnails[adIndex].image;
                        } else {
                            image = adImage;
                        }
                    }
                    bounds.width = arg0;
                    bounds.height = image.getHeight() + 1;
                }
                break;

            case 1049091:
                // Key code 6 gives focus back to the host's grid (12381); key code 8 opens the
                // current ad's link (437281).
                switch (arg) {
                    case 6:
                        host.handleEvent(1093638, 12381, 0, 0, null, null, null);
                        break;
                    case 8:
                        host.handleEvent(1093638, 437281, 0, 0, null, null, null);
                        break;
                }
                break;

            case 1049346:
                host.handleEvent(1093638, 437281, 0, 0, null, null, null);
                break;

            case 8710000:
                // Timer event, for example with ads.size 3: adIndex 2 becomes 3, which wraps to 0.
                adIndex++;
                if (adIndex >= ads.size) {
                    adIndex = 0;
                }

                super.owner.invalidate();

                TimeKeeper ts = (TimeKeeper) Resources2.getObject("time-keeper");
                // The next rotation is ads.position seconds from now, so position 5 schedules it
                // 5000 ms ahead.
                scheduleId = ts.schedule(System.currentTimeMillis() +
                        ads.position * 1000, this, 100, AppMidlet2.getInstance(), null);
                break;

            default:
                result = super.handleEvent(what, arg0, arg, arg1, arg2, arg3, arg4);
        }

        return result;
    }

    public final void setAds(ThumbnailList ads) {
        this.ads = ads;
        // The timer is touched only for a non-empty list; an empty list leaves any earlier
        // schedule in place.
        if (this.ads.size > 0) {
            TimeKeeper ts = (TimeKeeper) Resources2.getObject("time-keeper");
            long oldId = scheduleId;
            // drop the pending rotation schedule before starting a new one
            synchronized (ts.queue) {
                try {
                    CircularListIterator it = ts.queue.iterator();
                    while (it.hasNext()) {
                        TimedEvent entry = (TimedEvent) it.next();
                        if (entry.id == oldId) {
                            System.out.println("TimeKeeper.removeSchedule removed");
                            ListNode following = it.lastReturned.next;
                            if (it.owner.unlink(it.lastReturned) == null) {
                                throw new IllegalStateException();
                            }
                            if (it.nextNode == it.lastReturned) {
                                it.nextNode = following;
                            } else {
                                it.visited--;
                            }
                            it.lastReturned = it.owner.sentinel;
                            break;
                        }
                    }
                } finally {
                    // In the finally block, so threads waiting on the queue are woken even if
                    // unlinking throws.
                    ts.queue.notifyAll();
                }
            }
            scheduleId = ts.schedule(System.currentTimeMillis() +
                    this.ads.position * 1000, this, 100, AppMidlet2.getInstance(), null);
        }

        // A new list always starts its rotation at the first ad.
        adIndex = 0;

        ((Canvas) super.owner).repaint();
    }
}
