/*
 * Runs queued Message3 objects on one worker thread and lets callers send them either from that
 * thread or from others. Event 1 turns the calling thread into the worker and loops over the
 * queue: messages with a target are invoked, and targetless ones carry control codes, code 1
 * stopping the loop. Finished messages are pooled for reuse by obtainMessage.
 */
package unnamed;

public final class PushWorker implements Navigator {
	private SimpleEventQueue store;
	private boolean running;
	private Thread thread;
	private RequestQueue freeMessages;
	private RequestQueue pendingEvents;
	private ListStore /*<PendingEvent>*/ queue;
	private int maxWait;

	public PushWorker() {
		new ListStore();
		this.queue = new ListStore /*<PendingEvent>*/ ();
		this.maxWait = 0x7FFFFFFF;
		this.store = new SimpleEventQueue("pushclient.worker");
		Resources2.putObject("pushclient.worker", this);
		this.freeMessages = new RequestQueue();
		this.pendingEvents = new RequestQueue();
	}

	public final Message3 obtainMessage() {
		Message3 result;
		synchronized (this.freeMessages) {
			if (this.freeMessages.isEmpty())
				return new Message3();
			result = (Message3)this.freeMessages.poll();
			result.flag = false;
			result.sticky = false;
		}
		return result;
	}

	/**
	 * On the worker thread the message runs inline and its extra field is returned, and the pool
	 * keeps at most 10; before event 1 has run, thread is null and every call goes to execute.
	 */
	public final int sendMessage(Message3 message) {
		if (this.thread == Thread.currentThread()) {
			SimpleEventQueue.invoke(message);
			SimpleEventQueue.complete(message);
			int result = message.extra;
			// keep up to 10 finished messages for reuse
			synchronized (this.freeMessages) {
				if (this.freeMessages.size < 10)
					this.freeMessages.add(message);
			}
			return result;
		}
		return this.store.execute(message);
	}

	public final int handleEvent(int msg, int n1, int n2, int n3, Object target, Object extra, Object param) {
		int result = 0;
		switch (msg) {
		case 1:
{
// Blocks here until a message with code 1 and no target arrives or take returns null.
this.thread = Thread.currentThread();
running = true;
Message3 message;
while (true == running && null != (message = store.take())) {
if (message.target != null) {
SimpleEventQueue.invoke(message);
} else {
switch (message.code) {
case 1:
this.running = false;
break;
case 1093636:
if (store.count > 1) {
long now = System.currentTimeMillis();
long nextFireTime = Long.MAX_VALUE;
synchronized (this.queue) {
Cursor2 cursor = this.queue.openCursor();
while (cursor.hasNext()) {
Object event = cursor.next();
if (0L < now) {
((Navigator) null).handleEvent(1093638, 889992, 0, 0, null, null, null);
synchronized (this.pendingEvents) {
if (this.pendingEvents.size < 5)
this.pendingEvents.add(event);
}
continue;
}
nextFireTime = Math.min(nextFireTime, 0L);
}
}
int eventValue = (int) (nextFireTime - System.currentTimeMillis());
// The wait is never shorter than 1000 ms.
store.waitForTask(Math.max(1000, Math.min(this.maxWait, eventValue)));
}
break;
default:
break;
}
}
SimpleEventQueue.complete(message);
}
}
break;
		default:
break;
		}
		return result;
	}

	/**
	 * Enqueues the message without running it or waiting for it, and returns no result.
	 */
	public final void recycleMessage(Message3 message) {
		this.store.enqueue(message);
	}

	public final Object queryValue(int code, Object arg) {
		return null;
	}
}
