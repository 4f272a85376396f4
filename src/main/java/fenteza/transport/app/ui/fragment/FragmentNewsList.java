/*
 * Shows news fetched from a web service: a list of titles and dates, plus a text view with the
 * full text of the tapped item. Both requests go through the shared Volley queue tagged TAG_NEWS,
 * so onMyBackPressed can drop them together. Each request starts the host's progress bar, and its
 * answer or error stops it. The language code, "en" or "el" depending on MyUtils.isNotGreek, is
 * chosen in onCreateView and sent with every request.
 */
package fenteza.transport.app.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import fenteza.transport.app.model.News;
import fenteza.transport.app.network.Api;
import fenteza.transport.app.network.VolleyErrorHelper;
import fenteza.transport.app.network.volleyRequestSingletton;
import fenteza.transport.app.ui.activity.ActivityHome;

import utils.MyUtils;

public class FragmentNewsList extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Public tag set on every request of this fragment so they can be cancelled as a group; TAG
     * below is used only for logging.
     */
    public static final String TAG_NEWS = "FragmentNewsList";
    private String TAG = this.getClass().getSimpleName();
    public Menu menu;
    private ListView listViewNews;
    private TextView newsText;
    /**
     * Rebuilt on each list answer and handed to a new adapter.
     */
    private List<News> newsList = new ArrayList<>();
    private String lang;

    public static FragmentNewsList newInstance(int sectionNumber) {
        FragmentNewsList fragment = new FragmentNewsList();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentNewsList() {
    }

    /**
     * The host must be an ActivityHome, or the cast below throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((ActivityHome) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_list, container, false);
        listViewNews = (ListView) rootView.findViewById(R.id.news_list);
        newsText = (TextView) rootView.findViewById(R.id.news_text);

        if (MyUtils.isNotGreek())
            lang = "en";
        else
            lang = "el";

        listViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                getNews((News) adapterView.getItemAtPosition(position));
            }
        });
        // The first fetch starts with the view, so the list reloads each time the view is
        // recreated.
        getNewsList();
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
    }

    /**
     * Fetches the list. The answer must be a JSON array of objects with n_code, n_title and
     * n_date; for example [{"n_code":3,"n_title":"T","n_date":"D"}] gives one News with code 3,
     * title T and date D.
     */
    public void getNewsList() {
        ((ActivityHome) getActivity()).progressBar.progressiveStart();
        StringRequest req = new StringRequest(Api.getNewsListURL(lang), new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                // An answer that lands after detach is dropped before the bar or views are
                // touched.
                if (getActivity() == null) return;
                ((ActivityHome) getActivity()).progressBar.progressiveStop();
                // Cleared before parsing, so if parsing fails partway the items read before the
                // failure are kept and still shown below.
                newsList = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(res);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        News news = new News();
                        news.setN_code(obj.getInt("n_code"));
                        news.setN_title(obj.getString("n_title"));
                        news.setN_date(obj.getString("n_date"));
                        newsList.add(news);
                    }
                } catch (Throwable t) {
                    // Throwable covers any JSON or type error; the user gets a toast and the list
                    // is still set to whatever was parsed.
                    Log.e(TAG, "Could not parse malformed JSON: \"" + res + "\"");
                    Toast.makeText(getActivity(), R.string.somethingwentworng, Toast.LENGTH_SHORT).show();
                }
                listViewNews.setAdapter(new NewsAdapter(getActivity(), newsList));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError(error);
            }
        });
        req.setTag(TAG_NEWS);
        volleyRequestSingletton.getInstance(getActivity()).addToRequestQueue(req);
    }

    /**
     * Fetches one item's full text. The answer must be a JSON object with n_text, which is stored
     * in the passed News; each tap fetches again, even for an item already loaded.
     */
    public void getNews(final News news) {
        ((ActivityHome) getActivity()).progressBar.progressiveStart();
        StringRequest req = new StringRequest(Api.getNews(lang, news), new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                if (getActivity() == null) return;
                ((ActivityHome) getActivity()).progressBar.progressiveStop();
                try {
                    JSONObject obj = new JSONObject(res);
                    news.setN_text(obj.getString("n_text"));
                    // The text view shows the title, the date, a blank line, then the body.
                    newsText.setText(news.getN_title() + "\n" + news.getN_date() + "\n\n" + news.getN_text());
                } catch (Throwable t) {
                    Log.e(TAG, "Could not parse malformed JSON: \"" + res + "\"");
                    Toast.makeText(getActivity(), R.string.somethingwentworng, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError(error);
            }
        });
        req.setTag(TAG_NEWS);
        volleyRequestSingletton.getInstance(getActivity()).addToRequestQueue(req);
    }

    /**
     * Shared error path of both requests: it logs, then, if still attached, stops the bar and
     * shows the message VolleyErrorHelper builds for the error.
     */
    private void showError(VolleyError error) {
        Log.d(TAG, "That didn't work!" + error.toString());
        // Logging comes first, so errors are recorded even after detach.
        if (getActivity() == null) return;
        ((ActivityHome) getActivity()).progressBar.progressiveStop();
        Toast.makeText(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()), Toast.LENGTH_LONG).show();
    }

    /**
     * Called by ActivityHome when leaving the news: pending news requests are dropped.
     */
    public void onMyBackPressed() {
        if (getActivity() != null) {
            // Cancels every queued or running request tagged TAG_NEWS; Volley then delivers no
            // answer to their listeners.
            volleyRequestSingletton.getInstance(getActivity()).cancel(TAG_NEWS);
        }
    }

    /**
     * Two-line rows with the title above the date. super.getView creates or reuses the row and
     * fills text1 with the item's toString, which is then overwritten with the title.
     */
    private class NewsAdapter extends ArrayAdapter<News> {

        public NewsAdapter(Context ctx, List<News> items) {
            super(ctx, android.R.layout.simple_list_item_2, android.R.id.text1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            News news = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(news.getN_title());
            ((TextView) view.findViewById(android.R.id.text2)).setText(news.getN_date());
            return view;
        }
    }
}
