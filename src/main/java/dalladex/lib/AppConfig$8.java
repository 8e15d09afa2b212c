package dalladex.lib;

import java.util.Map;

/**
 * Keeps references to the arguments until the task runs. props is not copied, so changes made
 * before then reach postEvent.
 */
final class AppConfig$8 implements Runnable {
    private AppConfig ac;
    private String event;
    private String strength;
    private Map props;
    private byte strategy;

    AppConfig$8(AppConfig config, String event, String strength, Map props, byte strategy) {
        this.ac = config;
        this.event = event;
        this.strength = strength;
        this.props = props;
        this.strategy = strategy;
    }

    @Override
    public final void run() {
        AppConfig.postEvent(this.ac, this.event, this.strength, this.props, this.strategy);
    }
}
