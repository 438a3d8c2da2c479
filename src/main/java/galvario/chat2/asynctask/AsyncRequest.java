/*
 * Posts a form to a URL with OkHttp on AsyncTask's background thread and passes the response body
 * text to the listener on the main thread. Any status code yields its body, while an IOException
 * yields null.
 */
package galvario.chat2.asynctask;

import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AsyncRequest extends AsyncTask<Void, Void, String> {
    private String url;
    private FormBody parameters;
    private OnTaskCompleted listener;

    public interface OnTaskCompleted {
        void onTaskCompleted(AsyncRequest asyncTask, String result);
    }

    // the boolean is false at every call and changes nothing
    public AsyncRequest(String url, FormBody parameters, boolean unused, OnTaskCompleted listener) {
        this.url = url;
        this.parameters = parameters;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        Request request = new Request.Builder().url(url).post(parameters).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // On failure both arguments are null, so the listener can't use the task argument to tell
        // which request failed.
        listener.onTaskCompleted(result == null ? null : this, result);
    }
}
