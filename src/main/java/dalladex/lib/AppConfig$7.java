package dalladex.lib;

/**
 * Checks state when the task runs; both pipeline steps are skipped unless it is 1.
 */
final class AppConfig$7 implements Runnable {
    private AppConfig ac;

    AppConfig$7(AppConfig config) {
        this.ac = config;
    }

    @Override
    public final void run() {
        if (this.ac.state == 1) {
            this.ac.initPipeline();
            this.ac.startPipeline();
        }

    }
}
