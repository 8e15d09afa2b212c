package dalladex.lib;

/**
 * Posted task that runs restartCapture on the captured config.
 */
final class AppConfig$4 implements Runnable {
    private AppConfig ac;

    AppConfig$4(AppConfig config) {
        this.ac = config;
    }

    @Override
    public final void run() {
        AppConfig.restartCapture(this.ac);
    }
}
