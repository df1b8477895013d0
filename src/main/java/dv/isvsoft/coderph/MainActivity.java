package dv.isvsoft.coderph;

/**
 * The launcher: binds the app's services while it is started.
 */
public class MainActivity extends BaseVpnActivity {
    @Override
    protected void onStart() {
        // Bound only while started, so a stopped screen gets no further state updates.
        super.onStart();
        bindServices();
    }

    @Override
    protected void onStop() {
        unbindServices();
        super.onStop();
    }
}
