package dalladex.lib;

import android.view.SurfaceView;

/**
 * Posted task that runs detachSurface with the captured config and view.
 */
final class AppConfig$3 implements Runnable {
    private AppConfig ac;
    private SurfaceView sv;

    AppConfig$3(AppConfig config, SurfaceView view) {
        this.ac = config;
        this.sv = view;
    }

    @Override
    public final void run() {
        AppConfig.detachSurface(this.ac, this.sv);
    }
}
