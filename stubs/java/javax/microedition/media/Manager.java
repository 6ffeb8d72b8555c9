/*
 * Stand-in for javax.microedition.media.Manager of MMAPI (JSR-135) under MicroEmulator, for the phone's
 * camera, which MicroEmulator lacks (its Manager answers "capture://video" with null). It replaces the
 * emulator's Manager, so it must come before the microemulator jar on the class path. Only the members
 * the client calls:
 *  - createPlayer("capture://video"): a camera whose viewfinder shows nothing and whose snapshot is a
 *    picture the user puts on the phone, the file named by the system property "camera.picture.file",
 *    by default ${user.home}/.phone/camera.jpg (beside the address book); without that file it refuses
 *    as a phone without a camera does. It offers only the VideoControl (no zoom or flash).
 *  - createPlayer(InputStream, type): as MicroEmulator's own, its audio players (SampledAudioPlayer for
 *    wav, au and mp3, MidiAudioPlayer for midi, of this package in its jar); other locators and types
 *    get null, as there.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // Other locators, and null, give null here; MMAPI's Manager throws instead of returning
        // null.
        if (!"capture://video".equals(locator)) {
            return null;
        }
        String path = System.getProperty("camera.picture.file");
        if (path == null) {
            path = System.getProperty("user.home") + File.separator + ".phone" + File.separator + "camera.jpg";
        }
        File picture = new File(path);
        if (!picture.isFile()) {
            throw new MediaException("no camera");
        }
        return new Camera(picture);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // Unknown types give null here; MMAPI throws MediaException.
        return null;
    }

    /** The capture player and its video control; the snapshot is the picture file's bytes. */
    private static final class Camera implements Player, VideoControl {
        private final File picture;
        private int state = UNREALIZED;

        Camera(File picture) {
            this.picture = picture;
        }

        public void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() {
            prefetch();
            // Even a closed player starts here; MMAPI throws IllegalStateException.
            state = STARTED;
        }

        public void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "video/x-capture";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control getControl(String type) {
            return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setDisplayLocation(int x, int y) {
        }

        public void setDisplaySize(int width, int height) {
        }

        public void setVisible(boolean visible) {
        }

        /**
         * imageType is ignored: the file's bytes come back as they are, not encoded as asked.
         */
        public byte[] getSnapshot(String imageType) throws MediaException {
            try {
                return Files.readAllBytes(picture.toPath());
            } catch (IOException e) {
                throw new MediaException("cannot read " + picture + ": " + e.getMessage());
            }
        }
    }
}
