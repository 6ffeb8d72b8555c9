/*
 * Reads every contact in the phone's PIM contact list and copies its name, organisation, note,
 * work address, e-mail and phone numbers into a ListStore under numeric keys. It also turns the
 * PIM UID into a name-based UUID. Each store is converted into a Contact3 record; when a cached
 * record has the same UUID, the cached entry is replaced and its record id reused, and the record
 * is written through PimLocator. A failure inside one contact is logged and skipped so the rest
 * still import. Afterwards the summary is saved and the navigator gets event 403.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public class PimContactImporter implements ContactImporter
{
	public final void importContacts(Navigator navigator, int optionId) throws PIMException
	{
		PimLocator pimLocator = PimLocator.getInstance();
		PIM pim = PIM.getInstance();
		// Opens the contact list (PIM.CONTACT_LIST) read-only (PIM.READ_ONLY). A failure here, or
		// in items(), throws PIMException to the caller.
		PIMList contacts = pim.openPIMList(1, 1);
		Enumeration contactEnum = contacts.items();
		while(contactEnum.hasMoreElements())
		{
			try
			{
				Contact contact = (Contact) contactEnum.nextElement();
				ListStore contactStore = new ListStore();
				contactStore.putInt(3, 1);
				if(contacts.isSupportedField(Contact.NAME))
				{
					// With no NAME value an empty array is used, and stringOrEmpty then yields ""
					// for both parts.
					String[] names = ((PIMItem)contact).countValues(Contact.NAME) > 0 ? ((PIMItem)contact).getStringArray(Contact.NAME, 0) : new String[0];
					contactStore.putString(200, stringOrEmpty(names, Contact.NAME_GIVEN));
					contactStore.putString(204, stringOrEmpty(names, Contact.NAME_FAMILY));
				}
				else
					contactStore.putString(200, getFirstString(contact, Contact.FORMATTED_NAME));
				
				if(contacts.isSupportedField(Contact.ORG))
					contactStore.putString(201, getFirstString(contact, Contact.ORG));
				
				try
				{
					if(contacts.isSupportedField(Contact.NOTE))
					{
						contactStore.putString(250, getFirstString(contact, Contact.NOTE));
					}
				}
				catch(Exception __)
				{
				}
				
				try
				{
					if(contacts.isSupportedField(Contact.UID))
					{
						String uid = getFirstString(contact, Contact.UID);
						// The UID's bytes feed RandomByteSource, and its output is stamped as a
						// UUID under key 101. A contact without a UID makes getFirstString return
						// null, and the resulting exception is caught, leaving key 101 unset.
						RandomByteSource md5 = new RandomByteSource(uid.getBytes());
						byte[] uuid = md5.process();
						// mark as a name-based (version 3) UUID with the RFC 4122 variant
						uuid[6] &= 15;
						// For example, a byte 6 of 0xA7 becomes 0x07 and then 0x37, and a byte 8
						// of 0xF2 becomes 0x32 and then 0xB2.
						uuid[6] |= 48;
						uuid[8] &= 63;
						uuid[8] |= -128;
						uid = new Uuid(uuid).toString();
						contactStore.putString(101, uid);
					}
				}
				catch(Exception __)
				{
				}
				
				if(contacts.isSupportedField(Contact.ADDR))
				{
					try
					{
						int count = ((PIMItem)contact).countValues(Contact.ADDR);
						for(int i=0; i<count; i++)
						{
							// Only addresses whose attribute set equals ATTR_WORK exactly are
							// taken; if several match, the last one wins.
							if(((PIMItem)contact).getAttributes(Contact.ADDR, i) == Contact.ATTR_WORK)
							{
								String[] adr = ((PIMItem)contact).getStringArray(Contact.ADDR, i);
								contactStore.putString(220, adr[Contact.ADDR_STREET]);
								contactStore.putString(221, adr[Contact.ADDR_LOCALITY]);
								contactStore.putString(222, adr[Contact.ADDR_REGION]);
								contactStore.putString(223, adr[Contact.ADDR_POSTALCODE]);
								contactStore.putString(224, adr[Contact.ADDR_COUNTRY]);
							}
						}
					}
					catch(Exception ex)
					{
						Log.error("ui4me.Core", ex, "addr failed", null);
					}
				}
				
				boolean hasMail = false;
				try
				{
					// The preferred e-mail is stored first; the next block falls back to the first
					// e-mail only when none was stored.
					if(contact.getPreferredIndex(Contact.EMAIL) >=0)
					{
						contactStore.putString(202, ((PIMItem)contact).getString(Contact.EMAIL, contact.getPreferredIndex(Contact.EMAIL)));
						hasMail = true;
					}
				}
				catch(Exception ex)
				{
					Log.error("ui4me.Core", ex, "email failed", null);
				}
				
				try
				{
					if(!hasMail && ((PIMItem)contact).countValues(Contact.EMAIL)>0)
						contactStore.putString(202, ((PIMItem)contact).getString(Contact.EMAIL, 0));
				}
				catch(Exception ex)
				{
					Log.error("ui4me.Core", ex, "emailadress failed", null);
				}
				
				try
				{
					int c1 = ((PIMItem)contact).countValues(Contact.TEL);
					for(int i=0; i<c1; i++)
					{
						int attrs = -1;
						try
						{
							attrs = ((PIMItem)contact).getAttributes(Contact.TEL, i);
							// Numbers are sorted by exact attribute value into keys 211, 210 and
							// 212. Numbers with combined or other attributes are not stored, and
							// later numbers of the same kind overwrite earlier ones.
							switch(attrs)
							{
								case Contact.ATTR_HOME:
									contactStore.putString(211, ((PIMItem)contact).getString(Contact.TEL, i));
									break;
								case Contact.ATTR_MOBILE: 
									contactStore.putString(210, ((PIMItem)contact).getString(Contact.TEL, i));
									break;
								case Contact.ATTR_WORK: 
									contactStore.putString(212, ((PIMItem)contact).getString(Contact.TEL, i));
									break;
							}
						}
						catch(Exception ex)
						{
							Log.error("ui4me.Core", ex, "phone failed, attributes = "+attrs, null);
						}
					}
				}
				catch(Exception ex)
				{
					Log.error("ui4me.Core", ex, "phone failed!", null);
				}
				Contact3 note = new Contact3();
				PimLocator.fillRecord(0, contactStore, note);
				note.kind = 2;
				// recordId is read from key 1 of the store, defaulting to 0.
				note.recordId = contactStore.getInt(1, 0);
				note.uuid = Uuid.fromString(contactStore.getString(101));
				note.kind = 2;
				// Looks for a cached contact with the same UUID. A match replaces the cached
				// entry, and its record id goes into key 1 of the store before writing.
				for(int i=0; i<pimLocator.records[2][0].size(); i++)
				{
					Contact3 other = (Contact3)pimLocator.records[2][0].elementAt(i);
					if(other.uuid.equals(note.uuid))
					{
						pimLocator.records[2][0].setElementAt(note, i);
						contactStore.putInt(1, other.recordId);
						break;
					}
				}
				pimLocator.writeRecord(0, note.kind, note, contactStore);
			}
			catch(Exception err)
			{
				Log.error("ui4me.Core", err, "pim failed", null);
			}
		}
		// Saves the summary once, after all contacts, for the same record group (2, 0) searched
		// above, and then tells the navigator with event 403.
		pimLocator.saveSummary(2, 0);
		navigator.handleEvent(1093638, 403, 0, 0, null, null, null);
	}
	
	/**
	 * Returns "" for a null entry or for an index past the array's end.
	 */
	private static String stringOrEmpty(String strings[], int i)
	{
	    try
	    {
	        return strings[i] == null ? "" : strings[i];
	    } catch (ArrayIndexOutOfBoundsException __)
	    {
	    }
	    return "";
	}
	
	
	/**
	 * Returns the first value of a field, or null when the field has none.
	 */
	private static String getFirstString(PIMItem item, int field)
	{
		if(item.countValues(field)>0)
			return item.getString(field, 0);
		return null;
		
	}
}
