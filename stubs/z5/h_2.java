// Stand-in for the UI host's event-channel stream handler (Flutter engine, not served): E on listen, onCancel on cancel.
package z5;

public interface h_2 {
    void E(g sink);

    void onCancel();
}
