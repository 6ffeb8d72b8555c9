/*
 * Hosts the calendar as a layered screen: one of five child screens (day view, search list, month
 * form, editor, detail view) is the background, and an overlay dialog, when present, takes key and
 * pointer input first. It owns the MonthCalendar shared by the day, search and month views and
 * acts as their Navigator, handling 1093638 requests to open, edit, delete, search, switch views
 * or export appointments. Records come from PimLocator; after a save or delete it reinitialises
 * the model and the visible list and notifies the midlet. Loading begins with a message handed to
 * the push worker in the constructor and finishes in case 5, which sends the wait dialog's id to
 * event 8193.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class CalendarScreen extends LayeredScreen
{
	private AppointmentDayView dayView;
	private AppointmentListScreen searchView;
	private CalendarForm monthView;
	private Screen eventEditor;
	private Screen detailView;
	private AppMidlet midlet;
	/**
	 * Holds the background's origin as of the last layout; pointer points are shifted by it before
	 * they reach the background.
	 */
	private Point scrollOffset;
	private MonthCalendar model;
	/**
	 * Set by every save or delete; Back (case 3) saves summaries only when it is set.
	 */
	private boolean modified;
	/**
	 * Command value stored when the search input opens (case 105); case 28 uses it to pick the
	 * background to restore.
	 */
	private int pendingAction;
	/**
	 * Id returned by pushOverlay for the wait dialog, reused in case 5.
	 */
	private int loadingScreenId;
	
	public CalendarScreen(MainCanvas canvas, AppMidlet midlet)
	{
		super(canvas);
		this.midlet = midlet;
		this.scrollOffset = new Point();
		this.model = new MonthCalendar();
		// The model is reset and initialised before the views are built, because the day view
		// reads calendar.days[selectedIndex] in its constructor.
		this.model.reset();
		this.model.init();
		this.dayView = new AppointmentDayView(canvas, this.model, this);
		this.searchView = new AppointmentListScreen(canvas, this.model, this);
		this.monthView = new CalendarForm(canvas, this.model, this);
		this.eventEditor = new AppointmentFormScreen(canvas, this);
		this.detailView = new AppointmentViewScreen(canvas, this);
		this.background = this.dayView;
		// The wait dialog shows until case 5 has loaded the records.
		this.loadingScreenId = this.pushOverlay(DialogFactory.createDialog(canvas, 2, 2, 0, 123, this, "Please wait while loading"));
		// A Message3 addressed to this screen with event 1093638 and arg1 5 is handed to the push
		// worker; case 5 below does the loading.
		PushWorker worker;
		(worker = (PushWorker) Resources2.getObject("pushclient.worker")).recycleMessage(new Message3(this, 1093638, 5, 6, 0, null, null, null));
	}
	
	public final int handleEvent(int event, int arg1, int arg2, int arg3, Object data1, Object data2, Object data3)
	{
		switch (event)
		{
			case 108:
				Painter painter;
				(painter = (Painter) data1).drawTitledBox(new StringBuffer().append("Calendar (").append(this.model.appointments.size()).append(")").toString(), new ClipRect(0, 20 + Fonts.fontHeight + 8, this.bounds.width, super.owner.contentSize.height - (20 + Fonts.fontHeight + 8)), true);
				// Children paint in their own coordinates, so the origin moves to the background's
				// position and moves back before the tray and the overlay are drawn on top.
				painter.translate(((Screen) this.background).bounds.x, ((Screen) this.background).bounds.y);
				this.background.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
				painter.translate(-((Screen) this.background).bounds.x, -((Screen) this.background).bounds.y);
				painter.setColor(16777215);
				ThemeImages.drawTray(painter, this.bounds.width);
				if (this.overlay != null)
				{
					this.overlay.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
				} break;
			case 301:
				this.bounds.width = arg1;
				this.bounds.height = arg2;
				int canvasHeight = super.owner.contentSize.height;
				((Screen) this.dayView).bounds.y = 20 + Fonts.fontHeight + 8;
				this.dayView.handleEvent(301, this.bounds.width, canvasHeight - ((Screen) this.dayView).bounds.y, 0, null, null, null);
				((Screen) this.searchView).bounds.y = 20 + Fonts.fontHeight + 8;
				this.searchView.handleEvent(301, this.bounds.width, canvasHeight - ((Screen) this.searchView).bounds.y, 0, null, null, null);
				((Screen) this.monthView).bounds.y = 20 + Fonts.fontHeight + 8;
				this.monthView.handleEvent(301, this.bounds.width, canvasHeight - ((Screen) this.monthView).bounds.y, 0, null, null, null);
				((Screen) this.eventEditor).bounds.y = 20 + Fonts.fontHeight + 8;
				this.eventEditor.handleEvent(301, this.bounds.width, canvasHeight - ((Screen) this.eventEditor).bounds.y, 0, null, null, null);
				((Screen) this.detailView).bounds.y = 20 + Fonts.fontHeight + 8;
				this.detailView.handleEvent(301, this.bounds.width, canvasHeight - ((Screen) this.detailView).bounds.y - 1, 0, null, null, null);
				// Updated only at layout time, not when the background changes.
				this.scrollOffset.x = ((Screen) this.background).bounds.x;
				this.scrollOffset.y = ((Screen) this.background).bounds.y;
				if (this.overlay != null)
				{
					this.overlay.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
				} break;
			case 1049089:
			case 1049090:
			case 1049091:
				// An open overlay takes key input exclusively.
				if (this.overlay != null)
				{
					this.overlay.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
				}
				else
				{
					this.background.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
				} break;
			case 1049345:
			case 1049346:
			case 1049347:
				if (this.overlay != null)
				{
					this.overlay.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
				}
				else
				{
					// Pointer coordinates are shifted by the background's origin before the
					// background sees them.
					this.background.handleEvent(event, arg1, arg2, arg3, data1, ((Point) data2).offsetBy(this.scrollOffset.x, this.scrollOffset.y), data3);
				} break;
			case 1050626:
				try
				{
					// Search ignores case; descriptions are lowercased here while getLowerText is
					// compared as returned.
					String query = ((String) data1).toLowerCase();
					Vector records = PimLocator.getInstance().getRecords(1, 1, 4);
					Vector matches = new Vector(records.size());
					Enumeration elements = records.elements();
					while (elements.hasMoreElements())
					{
						Contact3 candidate;
						// A record matches if either its lower text or its lowercased fields
						// contain the query; the else-if keeps a record from being added twice.
						if ((candidate = (Contact3) elements.nextElement()).getLowerText().indexOf(query) != -1)
						{
							matches.addElement(candidate);
						}
						else if (candidate.fields.toLowerCase().indexOf(query) != -1)
						{
							matches.addElement(candidate);
						}
					}
					// The results replace the search view's content, and the search view becomes
					// the background.
					this.searchView.handleEvent(1093638, 2, 0, 0, matches, null, null);
					this.background = this.searchView;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				} break;
			case 1093635:
				// Confirmed delete: case 4 builds the dialog with 12 and the appointment as data1.
				if (arg1 == 12)
				{
					try
					{
						this.modified = true;
						Contact3 deleted = (Contact3) data1;
						PimLocator pim;
						(pim = PimLocator.getInstance()).getSummaries(1, 4);
						pim.deleteRecord(1, deleted.kind, deleted);
						// The background is told first, so the day view can drop the row at its
						// current index before the model reloads.
						this.background.handleEvent(1093638, 24, 0, 0, deleted, null, null);
						this.model.init();
						if (this.background == this.dayView)
						{
							this.dayView.init();
						}
						else if (this.background == this.searchView)
						{
							this.searchView.handleEvent(1093638, 1, 1, 0, null, null, null);
						}
						// Midlet event 58 follows every successful save or delete.
						this.midlet.handleEvent(1093638, 58, 0, 0, null, null, null);
					}
					catch (Exception ex)
					{
						// Failures go to the midlet as event 68 with the command and the
						// exception.
						this.midlet.handleEvent(1093638, 68, arg1, 0, ex, null, null);
					}
				} break;
			case 1093638:
				try
				{
					PimLocator locator = PimLocator.getInstance();
					switch (arg1)
					{
						case 2:
							if (arg2 == 1)
							{
								Contact3 shown = (Contact3) data1;
								Preferences shownFields = new Preferences();
								locator.saveSyncMap(1, shown.kind, shown.recordId, shownFields);
								// The detail view receives the record, its stored fields and the
								// current background as data3; cases 103 and 104 set the
								// background from data3.
								this.detailView.handleEvent(1093638, 106, 0, 0, shown, shownFields, this.background);
								this.background = this.detailView;
							}
							else if (arg2 == 2)
							{
								Preferences fields = new Preferences();
								Contact3 edited;
								if (data1 == null)
								{
									// A new record gets a random UUID in field 101 and is created
									// as type 1, kind 1, owner 2.
									fields.putString(101, Uuid.randomUUID().toString());
									fields.putString(102, "0");
									fields.putInt(3, 2);
									(edited = new Contact3()).type = 1;
									edited.kind = 1;
									edited.ownerId = 2;
									long start;
									long now;
									if (data2 != null)
									{
										DayCell day = (DayCell) data2;
										start = day.dayStart;
										// With no selected day, or when the passed day is the
										// selected one, the start falls back to the next half
										// hour.
										if (this.model.selectedIndex != -1 && day != this.model.days[this.model.selectedIndex])
										{
											// other days start at 08:00
											start += 28800000L;
										}
										else
										{
											// today starts at the next half hour
											now = System.currentTimeMillis();
											// For example, at 10:17 (UTC clock) the remainder is
											// 17 minutes, giving 10:00 + 30 = 10:30; at exactly
											// 10:00 the result is still 10:30, never the current
											// instant.
											start = now - now % 1800000L + 1800000L;
										}
									}
									else
									{
										now = System.currentTimeMillis();
										start = now - now % 1800000L + 1800000L;
									}
									this.applyDefaultTimes(fields, start);
								}
								else
								{
									edited = (Contact3) data1;
									// An existing record has its stored fields loaded into the
									// fresh Preferences.
									locator.saveSyncMap(1, edited.kind, edited.recordId, fields);
								}
								this.eventEditor.handleEvent(1093638, 106, 0, 0, edited, fields, this.background);
								this.background = this.eventEditor;
							} break;
						case 3:
							if (this.midlet != null)
							{
								// Summaries are saved on Back only when something was saved or
								// deleted.
								if (this.modified)
								{
									locator.loadSummaries(1);
									locator.saveSummary(2, 1);
									locator.saveSummary(1, 1);
								}
								this.midlet.handleEvent(1093638, 2, 12, 11, null, null, null);
								locator.loadRecords(1, 1, 4);
								locator.releaseSummary(1, 4);
							} break;
						case 4:
							// Asks before deleting; the dialog carries the record and 12, which
							// the 1093635 case handles.
							this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 12, 0, this, null, "Confirm to permanently delete this item?", data1));
							break;
						case 5:
							// Both record groups are read and group 1 is sorted before the wait
							// dialog's id goes to event 8193 and the canvas repaints.
							locator.getRecords(1, 1, 4);
							locator.getRecords(2, 1, 4);
							locator.sortRecords(1, 1);
							this.handleEvent(8193, this.loadingScreenId, 0, 0, null, null, null);
							((Canvas) super.owner).repaint();
							break;
						case 17:
							Cursor cursor = (Cursor) data1;
							// When this comes from the day view, arg2 is its day index and data1
							// is null.
							this.searchView.handleEvent(1093638, 1, arg2, 0, cursor, null, null);
							this.background = this.searchView;
							break;
						case 18:
							// Non-positive values, including the day view's 0, become -1.
							if (arg2 > 0)
							{
								this.monthView.handleEvent(1093638, 1, arg2, 0, null, null, null);
							}
							else
							{
								this.monthView.handleEvent(1093638, 1, -1, 0, null, null, null);
							}
							this.background = this.monthView;
							break;
						case 20:
							// Full reset: the model returns to its start state, the month view is
							// refreshed and the day view is rebuilt in upcoming mode.
							this.model.reset(); this.model.init();
							this.monthView.handleEvent(1093638, 1, 0, 0, null, null, null);
							this.dayView.init(); this.background = this.dayView;
							break;
						case 28:
							// Restores the view for the command stored in case 105: 17 the search
							// list, 18 the month view, 20 the day view.
							switch (this.pendingAction)
							{
								case 17:
									Cursor pendingCursor = (Cursor) data1;
									this.searchView.handleEvent(1093638, 1, -1, 0, pendingCursor, null, null);
									this.background = this.searchView;
									break;
								case 18:
									this.background = this.monthView;
									break;
								case 20:
									this.background = this.dayView;
									break;
							} break;
						case 101:
							Contact3 exported = (Contact3) data1;
							AttachmentEntry attachment;
							(attachment = new AttachmentEntry()).type = 1;
							// The attachment's contentType holds the record's UUID string, and its
							// name is the record text plus .ics.
							attachment.contentType = exported.uuid.toString();
							attachment.name = new StringBuffer().append(exported.getText()).append(".ics").toString();
							this.midlet.handleEvent(1093638, 28, 0, 0, "", attachment, null);
							break;
						case 103:
							this.background = (Screen) data3;
							break;
						case 104:
							this.modified = true;
							Contact3 saved = (Contact3) data1;
							Preferences savedFields = (Preferences) data2;
							this.background = (Screen) data3;
							// arg2 1 writes the edited fields into the record and replaces it in
							// the store; other values only restore the background and refresh.
							if (arg2 == 1)
							{
								PimLocator.fillRecord(1, savedFields, saved);
								saved.op = 2;
								// recordId comes from field 1, 0 if absent, and the uuid from
								// field 101, which was set when the record was created.
								saved.recordId = savedFields.getInt(1, 0);
								savedFields.getString(102);
								saved.uuid = Uuid.fromString(savedFields.getString(101));
								locator.getSummaries(1, 4);
								locator.replaceRecord(1, saved.kind, saved.uuid, saved, savedFields);
								locator.sortRecords(1, saved.kind);
								// The detail view is refreshed with the saved values and no return
								// screen.
								this.detailView.handleEvent(1093638, 106, 0, 0, saved, savedFields, null);
							}
							this.model.init();
							// Only the visible list is rebuilt; the search view reloads with -1.
							if (this.background == this.dayView)
							{
								this.dayView.init();
							}
							else if (this.background == this.searchView)
							{
								this.searchView.handleEvent(1093638, 1, -1, 0, null, null, null);
							}
							this.midlet.handleEvent(1093638, 58, 0, 0, null, null, null);
							break;
						case 105:
							// Stored for case 28; the day view sends 20.
							this.pendingAction = arg2;
							EditScreen searchInput;
							(searchInput = new EditScreen(super.owner)).startLimitedTextEdit(this, 0, "Search", "", 0, 512);
							super.owner.handleEvent(203, 0, 0, 0, searchInput, null, null);
							break;
					} break;
				}
				catch (Exception ex)
				{
					this.midlet.handleEvent(1093638, 68, arg1, 0, ex, null, null);
				} break;
			default:
				return super.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
		}
		// Handled events return 0; all others go to LayeredScreen.
		return 0;
	}
	
	/**
	 * Sets the defaults for a new appointment: the end is 30 minutes after the start, so a 10:30
	 * start ends at 11:00. Field 310 is set to 1, and field 311 comes from profile setting 633, or
	 * 15 when that setting is unset.
	 */
	private void applyDefaultTimes(Preferences fields, long start)
	{
		ClientModel engine;
		int reminder = (engine = this.midlet.engine).getProfile().getInt(633, 15);
		fields.putLong(302, start);
		fields.putLong(303, start + 1800000L);
		fields.putInt(310, 1);
		fields.putInt(311, reminder);
	}
}
