/**
 * Runs a single handler call when handler is set; otherwise it loops, running posted Runnables
 * until stop() or an interrupt.
 */
public class Worker implements Runnable {

    public Handler handler;

    public Object payload;

    public int code;

    public int count;

    private Runnable pending;

    private boolean running;

    public Worker(GameMidlet midlet) {
        super();
        this.running = true;
    }

    public Worker(Handler handler, Object payload, int code, int count) {
        super();
        this.handler = handler;
        this.payload = payload;
        this.code = code;
        this.count = count;
    }

    public void run() {
        if (handler != null) {
            handler.handle(payload, code, count);
            return;
        }
        synchronized(this) {
            while (true) {
                if (!this.running) return;
                if (pending != null) {
                    // The job runs while this monitor is held, so post() and stop() block until it
                    // returns.
                    // The job is taken first, so one that it posts itself is kept for the loop.
                    Runnable job = pending;
                    pending = null;
                    job.run();
                } else {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only one job is held, so posting again before the loop takes it replaces the earlier job.
     */
    public synchronized void post(Runnable runnable) {
        pending = runnable;
        notify();
    }

    public synchronized void stop() {
        this.running = false;
        notify();
    }

}
