/*
 * Keeps one Session per conversation key in a static Hashtable, where the key is element 0 of a
 * PacketReader, and records in a Vector the order in which keys were added. dispatch routes each
 * incoming command (text, reply or notice) to the matching session. It creates the session first
 * through addSession, sets profile flags while the session is hidden, and then updates and flushes
 * it. Titles carry a "(n/total)" suffix taken from the order Vector, so adding or closing a
 * session must change the map and the Vector together. dispatch locks on the instance, so the
 * constructor must have run before the first dispatch.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TabRegistry {

   /**
    * Maps the key from profile.get(0) to its Session; every lookup in this class uses that same
    * key.
    */
   private static Hashtable sessions = new Hashtable();

   /**
    * dispatch synchronizes on this object, so it must not be null when dispatch runs.
    */
   private static TabRegistry instance;
   // session ids in the order they were opened
   private static Vector order = new Vector();

   /**
    * getCurrent returns this unchanged, so callers must allow for null.
    */
   static Session current;

   /**
    * Each construction replaces the shared instance, and with it the lock that dispatch uses.
    */
   public TabRegistry() {
      instance = this;
   }

   /**
    * Ensures the session exists, then writes one entry by command type, and always ends with
    * update and flush; unknown command types only create the session.
    */
   protected static void dispatch(PacketReader profile, Command cmd) {

      Notifier.touch();
      synchronized (instance) {

         final String sid = profile.get(0);

         // The first command for a key creates its session, and profile.get(1) is passed on to the
         // Session constructor.
         if (!sessions.containsKey(sid)) {
            addSession(profile, profile.get(1));
         }

         Session session = (Session) sessions.get(sid);
         // Quiet commands still write their entry but never raise the text alert; the flag is also
         // handed to writeEntry as quiet.
         final boolean quiet = cmd.isQuiet();
         final boolean bold;

         if (cmd instanceof TextPacket) {
            final TextPacket text = (TextPacket) cmd;
            // mark as unread if the session is not visible
            if (!session.isVisible()) {
               // The unread flags (64 text, 128 reply, 256 notice) are set only while the session
               // is not visible.
               profile.setFlag(64, true);
            }
            // Only text packets write with bold true; replies and notices always pass false.
            bold = true;

            writeEntry(
               sid, profile.get(1), text.text, "",
               text.time, bold, quiet, -1);
            // With option 137 on, texts are also stored with direction 0, which addSession's
            // replay passes to Session.style as true.
            if (Config.isEnabled(137))
               Store.save(sid, text.text, (byte) 0, profile.get(1), text.time);

            if (!quiet)
               Notifier.alert(Notifier.alertMode(), text.text, profile);
         } else if (cmd instanceof Reply) {
            final Reply reply = (Reply) cmd;

            if (!session.isVisible()) {
               profile.setFlag(128, true);
            }

            bold = false;

            writeEntry(
               sid, profile.get(1), reply.text, reply.detail,
               reply.time, bold, quiet, -1);
         } else if (cmd instanceof Notice) {
            final Notice notice = (Notice) cmd;

            bold = false;

            if (!session.isVisible()) {
               profile.setFlag(256, true);
            }

            // Only notice types 1, 2 and 3 write an entry; any other type writes nothing but still
            // repaints.
            if (notice.type == 1) {
               writeEntry(
                  sid, Strings.get("P3"), Strings.get("U4") + notice.subject,
                  "", notice.time, bold, quiet, -1);
            } else if (notice.type == 3) {

               // Type 3 sets flag 512 whether or not the session is visible.
               profile.setFlag(512, true);
               writeEntry(
                  sid, Strings.get("P3"), notice.subject + Strings.get("b4") + notice.detail,
                  "", notice.time, bold, quiet, -1);
            } else if (notice.type == 2) {
               if (notice.accepted) {
                  // An accepted type 2 notice clears flag 2 before writing the acceptance line.
                  profile.setFlag(2, false);
                  writeEntry(
                     sid, Strings.get("P3"), Strings.get("Z0") + notice.subject + ".",
                     "", notice.time, bold, quiet, -1);
               } else {
                  // A rejection includes its detail after the "F2" label when present, otherwise
                  // the fixed "_2" text.
                  if (notice.detail != null) {
                     writeEntry(
                        sid, Strings.get("P3"), Strings.get("50") +
                           notice.subject + ". " + Strings.get("F2") + ": "
                           + notice.detail,
                        "", notice.time, bold, quiet, -1);
                  } else {
                     writeEntry(
                        sid, Strings.get("P3"), Strings.get("50") +
                           notice.subject + ". " + Strings.get("_2"),
                        "", notice.time, bold, quiet, -1);
                  }
               }
            }

            // Only notices repaint here; every branch still reaches update and flush below.
            session.repaint();
         }

         session.update();

         session.flush();

      } // end synchronized
   } // ends dispatch();

   /**
    * Writes the body under the "C1" sender label, with id as the time and the caller's color; it
    * locks the instance that dispatch uses, so the two never both create a session.
    */
   protected static void appendMessage(PacketReader profile, String recip, long id, String body, int color) {
      synchronized (instance) {

         final String sid = profile.get(0);

         if (!sessions.containsKey(sid)) {
            // no registered session yet, add it
            addSession(profile, recip);
         }

         writeEntry(
            sid, Strings.get("C1"), body,
            "", id, false, false, color);
      }
   } // ends appendMessage();

   /**
    * Assumes the session for sid exists; callers first check containsKey or call addSession,
    * because a missing key would throw NullPointerException.
    */
   private static synchronized void writeEntry(
      String sid, String sender, String text,
      String detail, long time,
      boolean bold, boolean quiet,
      int color) {

      ((Session) sessions.get(sid)).append(
         sender, text, detail, time, bold, quiet, color);

   } // ends writeEntry();

   /**
    * Does nothing when no item is selected; otherwise it sends the selected item's local flag,
    * formatted time, sender (name or "C1") and color masked to 24 bits to the header. The session
    * for sid must exist.
    */
   public static void updateTitle(String sid, String name) {

      final int index = getSession(sid).view.selectedIndex();
      if (index == -1)
         return;

      final Item item = ((Item) getSession(sid).items().elementAt(index));

      Notifier.showHeader(
         item.isLocal(),
         Bytes.formatTime(false, item.time),
                    item.isLocal() ? name : Strings.get("C1"),
                    getSession(sid).view.formatColor(item.color & 0xffffff, false));
   } // ends updateTitle();

   // may return null
   public static Session getSession(String sid) {

      // Returns null for unknown keys instead of failing.
      return sessions.containsKey(sid)
         ? (Session) sessions.get(sid) : null;
   } // ends getSession();

   /**
    * Removes the key from both the map and the order Vector, renumbers the other titles, then
    * clears flag 16, which addSession set, and refreshes the profile; ProfileStore.find must return
    * a profile for sid.
    */
   public static void closeSession(String sid) {

      PacketReader profile = ProfileStore.find(sid);
      sessions.remove(sid);

      order.removeElement(sid);
      for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
         refreshTitle((Session) e.nextElement());
      }

      profile.setFlag(16, false);
      profile.refresh();
   } // ends closeSession();

   // 1: close this session, 2: close all others, 3: close all
   public static void closeSessions(String sid, int mode) {

      // Any other mode closes nothing.
      switch (mode) {
      case 1:
         closeSession(sid);
         break;
      case 2:
      case 3:
         Enumeration keys = sessions.keys();

         while (keys.hasMoreElements()) {

            String other = (String) keys.nextElement();
            // In mode 2 the given session is skipped, so it stays open.
            if (mode == 2 && other.equals(sid)) {
               continue;
            }
            closeSession(other);
         } // ends while...
         break;
      } // ends switch();

   } // ends closeSessions();

   /**
    * True only when the session exists and is visible.
    */
   public static boolean isBusy(String sid) {

      if (sessions.containsKey(sid)) {
         return ((Session) sessions.get(sid)).isVisible();
      }
      return false;
   } // ends isBusy();

   public static boolean hasSession(String sid) {

      return sessions.containsKey(sid);
   } // ends hasSession();

   /**
    * Registers the session, refreshes the other titles, appends the key to the order Vector, titles
    * the new session, sets flag 16 and, if enabled, replays stored history into the new view.
    */
   private static void addSession(PacketReader profile, String title) {

      Session session = new Session(title, profile);

      final String sid = profile.get(0);
      sessions.put(sid, session);

      // The other titles must change because the total changed; for example, with one other
      // session "A" becomes "A (1/2)".
      for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
         final Session remote = (Session) e.nextElement();
         if (session != remote) {
            refreshTitle(remote);
         }
      }

      order.addElement(sid);
      refreshTitle(session);

      ProfileStore.find(sid).setFlag(16, true);

      // replay up to five stored messages into an empty session
      // messageCount is the stored count when option 142 is on, otherwise 0.
      int messageCount = Config.isEnabled(142) ? Store.count(sid) : 0;

      if (messageCount != 0) {

         if (!sessions.containsKey(sid)) {
            // no registered session yet, add it
            addSession(profile, profile.get(1));
         }

         Session tab = (Session) sessions.get(sid);

         // History is replayed only into a view that has no lines yet.
         if (tab.view.lineCount() == 0) {
            // Starts at count minus at most five; for example, 8 stored records replay indices 3
            // to 7, while 3 records replay 0 to 2.
            for (int i = messageCount - (messageCount > 5
               ? 5 : messageCount); i < messageCount; i++) {

               Record record = Store.load(sid, i);

               // Each record becomes a "[date sender]" header styled by its direction, then a new
               // line, the record's text and another new line.
               tab.view.addText(
                  "[" + record.date + " " + record.sender + "]",
                             Session.style(record.direction == 0),
                             0, -1);

               tab.view.newLine(-1);

               Painter.appendText(tab.view, record.text, 0,
                 8421504,
                                                      -1);

               tab.view.newLine(-1);
            }
         }
      }
   } // ends addSession();

   /**
    * Swaps the profile of an existing session; unknown keys are ignored.
    */
   public static void setPending(PacketReader profile) {
      String sid = profile.get(0);
      Session session;

      if ((session = (Session) sessions.get(sid)) == null) {
         return;
      }

      session.profile = profile;
   } // ends setPending();

   public static void setTitle(String sid, String title) {

      Session session;
      if ((session = (Session) sessions.get(sid)) == null) {
         return;
      }
      session.title = title;
      refreshTitle(session);
   } // ends setTitle();

   /**
    * The title comes from the map entry for the session's profile key. With several sessions it
    * gets a 1-based position from the order Vector, so the second of three reads "Name (2/3)"; a
    * key missing from that Vector would show "(0/c)".
    */
   protected static void refreshTitle(Session session) {

      String sid = session.profile.get(0);
      Session source = (Session) sessions.get(sid);

      String title;

      int count = sessions.size();

      // with several sessions open, show the position as "(n/total)"
      if (count != 1) {
         int position = order.indexOf(sid);

         title = source.title + " (" + (position + 1) + "/" + count + ")";
      } else {
         title = source.title;
      }

      source.view.setTitle(title);
   } // ends refreshTitle();

   /**
    * Returns false when there is at most one session. Otherwise it steps one place through a
    * snapshot of the Hashtable key order, not the order Vector, leaves the current session and
    * activates the next one.
    */
   protected static boolean switchSession(
      Session session,
      boolean forward) {

      if (sessions.size() <= 1) {
         return false;
      }

      final String sid = session.profile.get(0);
      Enumeration keys = sessions.keys();

      Vector vector = new Vector();

      while (keys.hasMoreElements()) {
         vector.addElement(keys.nextElement());
      }

      int index = vector.indexOf(sid);

      // step forward or back, wrapping around at both ends
      switch (forward ? 1 : 0) {
      case 0:
         index--;
         break;
      case 1:
         index++;
         break;
      }

      // Wraps around at both ends; for example, with three keys, going forward from index 2 gives
      // 3, which becomes 0.
      if (index < 0) {
         index = vector.size() - 1;
      }

      if (index >= vector.size()) {
         index = 0;
      }

      Notifier.leave(session);

      ((Session) sessions.get(vector.elementAt(index)))
         .activate();

      return true;
   } // ends switchSession();

   /**
    * Repaints only when the profile has a session.
    */
   public static void redraw(PacketReader profile) {

      Session session;
      if ((session = getSession(profile.get(0)))
         != null) {
         session.repaint();
      }
   } // ends redraw();

   /**
    * Returns true only when the profile is non-null and its session was found and activated.
    */
   public static boolean activate(PacketReader profile) {

      Session session = null;

      if (profile == null) {
         return false;
      } else if ((session = getSession(profile.get(0)))
         != null) {

         session.activate();
      }

      return session != null;
   } // ends activate();

   // note may return null;
   public static Session getCurrent() {
      return current;
   } // ends getCurrent();

   /**
    * Unknown keys are ignored.
    */
   public static void setMode(String sid, int mode) {
      Session session;
      if ((session = (Session) sessions.get(sid)) == null) {
         return;
      }
      session.setMode(mode);
   }

}
