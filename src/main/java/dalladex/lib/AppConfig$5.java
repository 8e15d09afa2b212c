package dalladex.lib;

/**
 * Fires event -79 only when a callback is registered and progress is exactly 1.0.
 */
final class AppConfig$5 implements Runnable {
    private AppConfig ac;

    AppConfig$5(AppConfig config) {
        this.ac = config;
    }

    @Override
    public final void run() {
        int eventCode = this.ac.getEventCode();
        if (DriverMonitor.eventCallback != null) {
            if (this.ac.getProgress() == 1.0D) {
                DriverMonitor.fireEvent((byte)-79, eventCode, 0);
            }

        }
    }
}
