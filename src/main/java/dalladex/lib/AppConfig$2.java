package dalladex.lib;

import android.view.SurfaceView;

/**
 * Posted task that runs attachSurface with the captured config and view.
 */
final class AppConfig$2 implements Runnable {
    private AppConfig ac;
    private SurfaceView sv;

    AppConfig$2(AppConfig config, SurfaceView view) {
        this.ac = config;
        this.sv = view;
    }

    @Override
    public final void run() {
        AppConfig.attachSurface(this.ac, this.sv);
    }
}
