package unnamed;

/* (non-Javadoc)
 * @see Label tables shown in the user interface
 */
public final class PresenceConstants {
/* (non-Javadoc)
 * @see Connection state labels
 */
	public static final String presenceStates[] = {
	    "(Offline)",
	    "(Retrying)",
	    "(Connecting)",
	    "(Login processing)",
	    "(Online)"
	};
	
	/* (non-Javadoc)
	 * @see Time formatting with a string concat
	 */
	public static final String amPmMarkers[] = {
	    " AM", " PM"
	};
	
	/* (non-Javadoc)
	 * @see Day initials, starting with Sunday
	 */
	public static final String dayInitials[] = {
			"S", "M", "T", "W", "T", "F", "S"		
	};
	
	/* (non-Javadoc)
	 * @see On/Off state
	 */
	public static final String onOffLabels[] = {
			"Off", "On"
		};
	
	/* (non-Javadoc)
	 * @see Priority levels
	 */
	public static final String priorityLevels[] = {
			"High", "Normal", "Low"
		};
	
	/* (non-Javadoc)
	 * @see Item types
	 */
	public static final String itemTypes[] = {
	    "Mail",
	    "Feeds",
	    "Admin",
	    "Contact",
	    "Calendar",
	    "Task",
	    "Note"
	};
	
	/* (non-Javadoc)
	 * @see Synchronization source constants
	 */
	public static final String syncSources[] = {
	    "Mail",
	    "Mobile IM",
	    "Organizer",
	    "Feeds",
	    "Admin"
	};
	
	/* (non-Javadoc)
	 * @see Folder locations
	 */
	public static final String folderNames[] = {
	    "Phone Folder",
	    "Client Application Folder"
	};


	/* (non-Javadoc)
	 * @see Alert labels
	 */
	public static final String alertTypes[] = {
	    "new email alert",
	    "new feed alert",
	    "new admin alert",
	    "new chat alert"
	};
	
	/* (non-Javadoc)
	 * @see Organizer sections
	 */
	public static final String organizerSections[] = {
	    "Contacts",
	    "Calendar",
	    "Tasks",
	    "Notes"
	};
	
	/* (non-Javadoc)
	 * @see Contact menu item constants
	 */
	public static final String contactActions[] = {
	    "Send SMS",
	    "Send email",
	    "Call mobile",
	    "Call home",
	    "Call office",
	    "Office address",
	    "Homepage",
	    "IM address",
	    "Anniversary",
	    "Birthday",
	    "Job Title",
	    "Smart SMS",
	    "Smart Call Mobile",
	    "Smart Call Home",
	    "Smart Call Office"
	};


	/* (non-Javadoc)
	 * @see Month labels
	 */
	public static final String monthNames[] = {
	    "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"
	};
	
	/* (non-Javadoc)
	 * @see Task statuses
	 */
	public static final String taskStatuses[] = {
	    "Not started",
	    "In Progress",
	    "Completed",
	    "Waiting",
	    "Deferred"
	};

	/* (non-Javadoc)
	 * @see Ways to pick a recipient address
	 */
	public static final String recipientSearchModes[] = {
	    "Enter email address", "Contacts search", "Global List Search"
	};

	/* (non-Javadoc)
	 * @see Main quick actions
	 */
	public static final String quickActions[] = {
	    "Send email",
	    "Add to contact"
	};

	/* (non-Javadoc)
	 * @see Ringer volume levels
	 */
	public static final String ringerVolumes[] = {
	    "Silent", "Discreet", "Normal", "Loud", "Maximum"
	};

	/* (non-Javadoc)
	 * @see Enabled/Disabled choices
	 */
	public static final String enabledStates[] = {
	    "Disabled",
	    "Enabled"
	};

	/* (non-Javadoc)
	 * @see Alert modes
	 */
	public static final String alertModes[] = {
	    "Sound and vibrate",
	    "Sound only",
	    "Vibrate only",
	    "Silent"
	};

	/* (non-Javadoc)
	 * @see Visibility modes
	 */
	public static final String visibilityModes[] = {
	    "Always",
	    "Only in application",
	    "Disabled"
	};

	/* (non-Javadoc)
	 * @see Time option strings
	 */
	public static final String hourLabels[] = {
	    "12:00 AM", "01:00 AM", "02:00 AM", "03:00 AM",
	    "04:00 AM", "05:00 AM", "06:00 AM", "07:00 AM",
	    "08:00 AM", "09:00 AM", "10:00 AM", "11:00 AM",
	    "12:00 PM", "01:00 PM", "02:00 PM", "03:00 PM",
	    "04:00 PM", "05:00 PM", "06:00 PM", "07:00 PM",
	    "08:00 PM", "09:00 PM", "10:00 PM", "11:00 PM"
	};

	/* (non-Javadoc)
	 * @see Filter categories
	 */
	public static final String filterCategories[] = {
	    "Mail",
	    "Feeds",
	    "Admin",
	    "Organizer",
	    "Silent",
	    "IM",
	    "Other"
	};

	/* (non-Javadoc)
	 * @see Folder types
	 */
	public static final String mailboxFolderLabels[] = {
	    "Mail (Inbox): ",
	    "Feeds: ",
	    "Admin: ",
	    "Mail (Draft): ",
	    "Mail (Sent): ",
	    "Mail (Outbox): ",
	    "Mail (Saved): ",
	    "Mail (Deleted): "
	};

	/* (non-Javadoc)
	 * @see Mail account protocols
	 */
	public static final String protocolNames[] = initProtocolNames();
	
	/**
	 * Runs once, when the class is first initialized, to fill protocolNames. It is a class, not an
	 * interface, so the emulator's class rewriting can call this static method. Other classes can
	 * also call it and get a fresh array each time. Every table in this class is read by position, so
	 * the order of the entries is part of its meaning. Inserting, removing or reordering an entry
	 * changes which label each index gives in every place that looks one up.
	 */
	static String[] initProtocolNames() {
		String[] connectionStates = {
		    "offline",
		    "connecting",
		    "login",
		    "online"
		};

		// The order is a plain protocol followed by its SSL form, in pairs. The index of each
		// entry is the value that picks that protocol, so new protocols should be added at the end
		// to keep the existing indices unchanged.
		return new String[] {
		    "POP3",
		    "POP3 (SSL)",
		    "IMAP",
		    "IMAP (SSL)"
		};

	}
}
