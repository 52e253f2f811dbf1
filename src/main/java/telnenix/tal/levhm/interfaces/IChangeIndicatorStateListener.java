package telnenix.tal.levhm.interfaces;

/**
 * Told which state the device indicator on screen should show.
 */
public interface IChangeIndicatorStateListener {
    void changeIndicatorToSuccessState();

    void changeIndicatorToFailState();

    void changeIndicatorToNoneState();
}
