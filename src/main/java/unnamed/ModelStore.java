/*
 * Drains an EventQueue on a worker thread that start launches at minimum priority. The thread's
 * work is the source 1, event 1 case of handleEvent, which loops taking messages, invoking those
 * that have a target and completing each one. The loop stops once running is false, which is set
 * by a source 13000 event or a queued message with code 13000, or when take returns null.
 */
package unnamed;

/**
 * Processes queued messages on its own thread.
 *
 */
public final class ModelStore extends AbstractEventHandler implements TaskHandler {

    public EventQueue queue;
    public Thread worker;
    private boolean running = true;

    public ModelStore(String name) {
        queue = new EventQueue(name);
    }

    public final void start() {
        AppUtils2.startThread(this, Thread.MIN_PRIORITY, null, "mq");
    }

    public final void handle(Message3 message) {
        queue.enqueue(message);
    }

    public int handleEvent(int source, int event, int intParam,
    int intParam2, Object param1, Object param2, Object param3) {
        switch(source) {
            case 13000: {
                running = false;
            } break;
            case 1: {
                switch(event) {
                    case 1: {
                        try {
                            ModelStore self = ModelStore.this;
                            Message3 msg;
                            self.worker = Thread.currentThread();
                            while(true==self.running && (msg = self.queue.take()) != null) {
                                if(msg.target != null) {
                                    EventQueue.invoke(msg);
                                } else {
                                    switch(msg.code) {
                                        case 1093636:
                                            // A message with code 1093636 pauses the worker for up
                                            // to 10 seconds, but only while more than two messages
                                            // are queued.
                                            if(self.queue.getCount()>2) {
                                                self.queue.waitForTask(10000L);
                                            }
                                            break;
                                        case 13000:
                                            self.running = false;
                                            break;
                                    }
                                }
                                // Every message taken is completed, including the one that stops
                                // the loop.
                                EventQueue.complete(msg);
                            }
                        } catch(Exception ex) {
                            // Any exception ends the loop and is rethrown wrapped with the queue's
                            // name.
                            throw new AppException(queue.name, ex);
                        }
                    } break;
                }
            } break;
        }
        return 0;
    }

}
