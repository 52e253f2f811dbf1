package telnenix.tal.levhm.interfaces;

/**
 * The running test, as the activity drives it.
 */
public interface ITestProgressListener {
    void freezeTest();

    void onBackPressed();
}
