package telnenix.tal.levhm.utils;

import android.os.AsyncTask;

/**
 * Runs one HttpCall off the main thread and hands its Response to the callback on the main
 * thread, so callers may show dialogs from it.
 */
public class AsyncHttpCaller {

    private final HttpCall mHttpCall;

    public interface Callback {
        void onResponse(HttpCall.Response response);
    }

    public AsyncHttpCaller(HttpCall httpCall) {
        mHttpCall = httpCall;
    }

    public void executeAsync(final Callback callback) {
        new AsyncTask<Void, Void, HttpCall.Response>() {
            @Override
            protected HttpCall.Response doInBackground(Void... voids) {
                return mHttpCall.executeSync();
            }

            @Override
            protected void onPostExecute(HttpCall.Response response) {
                callback.onResponse(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
