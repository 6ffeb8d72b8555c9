/*
 * Stand-in replacing the vendor's server (not available): part of a small working replacement server.
 * ProfilePhoto: the user's own photo and profile page ("My profile"), written from the client's code
 * (PicturePreviewScreen, MediaRequestHandler, NetworkHandler, XmlRequests, ClientScreen 1093643/12,
 * AppMidlet 42/59). PimArea, which answers the other profile requests, hands every request here first.
 *  - profile <item type="ppu"><info>B64</info></item>: the picture the user took; it is kept in his
 *            "profile" table (photo, photoId) and announced to each of his online sessions.
 *  - log     the display sizes the client sends after the picture: kept as they are.
 *  - profile <item type="photo" size="WxH"><info>url</info></item> (after every log-in): answered with the
 *            announcement, a push <pushmsg><alert type="photo" id s="1"> with the fields
 *            1022 (the photo id, empty when there is none: the client fetches the photo only when set),
 *            1302 (the photo id), 1402 (dyn "0") and 1403 (the profile page's address, "Open on WAP").
 *            The client acknowledges it with <ack><alert type="photo"/></ack>.
 *  - cmr type="photo" res="WxH": the photo, scaled down to fit WxH, as <cmr id rc="0">B64</cmr>;
 *            rc="2" with a message when there is none.
 */
package server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;

final class ProfilePhoto {

    private ProfilePhoto() {
    }

    /** Handles the request and returns true, or returns false when it is not about the profile photo. */
    static boolean handle(Session s, Element req) throws Exception {
        String n = req.name;
        if (n.equals("profile")) {
            Element item = req.child("item");
            String type = item == null ? "" : item.attr("type", "");
            if (type.equals("ppu")) {
                upload(s, item.childText("info"));
                return true;
            }
            if (type.equals("photo")) {
                s.send(announcement(s.server, s.user));
                return true;
            }
            return false;
        }
        if (n.equals("log")) {
            synchronized (s.server.users) {
                s.server.users.table(s.user, "profile").put("log", req.text);
                s.server.users.save();
            }
            return true;
        }
        if (n.equals("cmr") && "photo".equals(req.attr("type"))) {
            sendPhoto(s, req);
            return true;
        }
        if (n.equals("ack")) {
            Element alert = req.child("alert");
            return alert != null && "photo".equals(alert.attr("type"));
        }
        return false;
    }

    private static void upload(Session s, String info) throws Exception {
        byte[] photo = Server.base64Decode(info == null ? "" : info.trim());
        synchronized (s.server.users) {
            Hashtable profile = s.server.users.table(s.user, "profile");
            String last = (String) profile.get("photoId");
            profile.put("photo", photo);
            profile.put("photoId", String.valueOf(last == null ? 1 : Integer.parseInt(last) + 1));
            s.server.users.save();
        }
        Server.log("profile photo of " + s.user + ": " + photo.length + " bytes");
        s.server.push(s.user, announcement(s.server, s.user));
    }

    static Element announcement(Server server, String user) {
        String id;
        synchronized (server.users) {
            Hashtable profile = server.users.table(user, "profile");
            id = profile.get("photo") == null ? "" : (String) profile.get("photoId");
        }
        Element alert = new Element("alert").set("type", "photo").set("id", id.length() == 0 ? "0" : id)
                .set("s", "1").set("st", "0");
        field(alert, 1022, id);
        field(alert, 1302, id);
        field(alert, 1402, "0");
        field(alert, 1403, Server.HOST + ":" + server.getHttpPort() + "/page/profile");
        return new Element("pushmsg").add(alert);
    }

    private static void field(Element alert, int key, String value) {
        alert.add(new Element("f").set("k", key).text(Server.b64(value)));
    }

    private static void sendPhoto(Session s, Element req) throws Exception {
        Element reply = new Element("cmr").set("id", req.attr("id", ""));
        byte[] photo;
        synchronized (s.server.users) {
            photo = (byte[]) s.server.users.table(s.user, "profile").get("photo");
        }
        if (photo == null) {
            s.send(reply.set("rc", "2").set("rm", Server.b64("No photo")));
            return;
        }
        String res = req.attr("res", "");
        int x = res.indexOf('x');
        if (x > 0) {
            try {
                photo = scaled(photo, Integer.parseInt(res.substring(0, x)), Integer.parseInt(res.substring(x + 1)));
            } catch (NumberFormatException e) {
                // an unreadable size: the photo as it is
            }
        }
        s.send(reply.set("rc", "0").text(Server.base64Encode(photo)));
    }

    /** The picture scaled down to fit w x h, as JPEG; as it is when it fits or cannot be read. */
    static byte[] scaled(byte[] photo, int w, int h) throws Exception {
        BufferedImage in = ImageIO.read(new ByteArrayInputStream(photo));
        if (in == null || w <= 0 || h <= 0 || in.getWidth() <= w && in.getHeight() <= h) {
            return photo;
        }
        double f = Math.min((double) w / in.getWidth(), (double) h / in.getHeight());
        int sw = Math.max(1, (int) Math.round(in.getWidth() * f));
        int sh = Math.max(1, (int) Math.round(in.getHeight() * f));
        BufferedImage out = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(in, 0, 0, sw, sh, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpeg", bytes);
        return bytes.toByteArray();
    }
}
