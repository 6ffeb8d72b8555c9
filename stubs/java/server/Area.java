/*
 * Stand-in replacing the vendor's server (not available): part of a small working replacement server.
 *
 * Area: one group of client requests (mail, IM, SMS and calls, contacts/calendar/notes/tasks).
 *
 * API for the area helpers
 * ------------------------
 * - Server reads each request the client sends (plain or secure transport, already decrypted) into an
 *   Element (name, attr(k)/attr(k,def), children/child(name)/childText(name), text) and, unless it is a core
 *   request (start, login, r, logout, x), offers it to the registered areas in order (Server.areas:
 *   MailArea, ImArea, SmsArea, PimArea) until one's handle returns true. Unhandled requests are logged.
 * - handle(s, req) runs on that connection's reader thread. Requests other than the core ones arrive only
 *   after a good log-in, so s.user (the user name as stored) and s.sid (the session id) are set.
 *   Reply with s.send(Element) or s.send(String xml): one fragment, no whitespace between tags, echo the
 *   request's "id" attribute. Build replies with new Element("ccr").set("id", req.attr("id")).add(...).
 *   Base64 of UTF-8: Server.b64(String), back: Server.unb64(String).
 * - Users and their data: s.server.users (UserStore): get/put(user, field) for account fields,
 *   table(user, "name") = that user's Hashtable (created on first use; values String/Vector/Hashtable/
 *   byte[]); after changing one, call s.server.users.save() while holding synchronized (s.server.users).
 *   Points balance: users.balance(user); users.setBalanceForTest(user, n) is for tests only.
 * - Push to another user: s.server.push(userName, Element or String) sends to every online session of that
 *   user and returns false when he is not online (then keep it in his table for his next log-in).
 *   s.server.sessionsOf(userName) gives the Vector of his online Sessions.
 * - Uploaded attachments (HTTP side channel, UploadHandler): s.server.attachment(user, id) → byte[] or null.
 * - Pseudo requests (the return value is ignored; every area gets them):
 *   "#login"   before the log-in reply is sent: req.child(0) is the reply Element <login ...>; an area may
 *              set its attributes (eqty, accs, clu/llu/tlu/nlu, pc, plu, ilu, im, iv, da, ...) or add children.
 *   "#online"  right after the log-in reply was sent (push what waited for the user).
 *   "#offline" when the session ended (logout or closed connection).
 * - Things meant for outside networks (other mail hosts, IM networks, phone network) are recorded with
 *   s.server.record(user, kind, text): kept in the user's "outside" table and printed to the log.
 */
package server;

public interface Area {

    /** Handles the request and returns true, or returns false when it is not this area's. */
    boolean handle(Session s, Element req) throws Exception;
}
