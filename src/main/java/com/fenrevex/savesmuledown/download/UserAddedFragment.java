/*
 * Lets the user add a singer by typing a name, then fetches that singer's profile page and pulls a
 * picture URL out of it. A submit tap builds the profile URL and checks storage permission, the
 * URL form and the network before starting FetchProfileTask. The task's Ion callback hands the
 * page to prepareResult, which calls saveUser, which inserts the row and calls refreshList.
 * refreshList reloads the users field from the database and feeds the single adapter, whose remove
 * and click listeners read that same field.
 */
package com.fenrevex.savesmuledown.download;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;

import com.fenrevex.savesmuledown.ProfileActivity;
import com.fenrevex.savesmuledown.R;
import com.fenrevex.savesmuledown.database.FavoritesDbHelper;
import com.fenrevex.savesmuledown.model.Singer;
import com.fenrevex.savesmuledown.ui.UserAdapter;
import com.fenrevex.savesmuledown.utils.AppConfig;
import com.fenrevex.savesmuledown.utils.NetworkUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

public class UserAddedFragment extends Fragment{

    /**
     * Set by the one-argument constructor or by onAttach; used for animations, the database,
     * permission checks and Ion.
     */
    private Context context;
    /**
     * Replaced by a new list on each refreshList; the adapter listeners index into whatever list
     * it holds when they fire.
     */
    public List<Singer> users ;

    /**
     * Name and version handed to FavoritesDbHelper; raising the version makes onUpgrade drop every
     * saved favorite.
     */
    private static int dbVersion=1;
    private static String dbName="favorite";
    private FavoritesDbHelper dbHelper;

    /**
     * Holds the trimmed text of the latest submit tap.
     */
    public String userName="";

    private RecyclerView.LayoutManager layoutManager;
    private UserAdapter adapter;
    private RecyclerView recyclerView;
    private ImageView submitButton,discardButton;
    private ProgressBar progressBar;
    private EditText urlInput;
    private Animation fadeIn;

    public UserAddedFragment(){
    }

    public UserAddedFragment(Context mContext){
        context=mContext;
    }

    // A fragment that the system recreates with the empty constructor takes its context here.
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context=context;
    }

    /**
     * Called once a picture URL is found: it hides the spinner, stores or replaces the singer by
     * name and reloads the list.
     */
    private void saveUser(Singer singer){
        progressBar.setVisibility(View.GONE);
        dbHelper.insert(singer);
        refreshList();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to close the keyboard from, so nothing
        // is done.
        if(activity.getCurrentFocus()!=null) imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    private String extractUrl(String input){
        Pattern regex = Pattern.compile("\\b((https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])", Pattern.CASE_INSENSITIVE);
        Matcher matcher = regex.matcher(input);
        ArrayList<String> allMatches = new ArrayList<>();
        while (matcher.find()) {
            allMatches.add(input.substring(matcher.start(0), matcher.end(0)));
        }
        for(String str:allMatches){
            if(str.contains(AppConfig.smuleWebUrl)||str.contains(AppConfig.smuleUrl)||str.contains(AppConfig.linkUrl)||str.equals(AppConfig.smuleWebUrl) || str.equals(AppConfig.smuleUrl) || str.contains(AppConfig.linkUrl)){
                return str;
            }
        }
        return "";
    }

    private void requestStoragePermission(){
        // Request code 111 is the one onRequestPermissionsResult forwards to EasyPermissions.
        if(!hasStoragePermission()){
            EasyPermissions.requestPermissions(this,getResources().getString(R.string.storage_permission),111, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private Boolean hasStoragePermission(){
        return EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_user_added,container,false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
    {
        if(requestCode == 111){
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState)
    {
        super.onViewCreated(view,savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler_view_user);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        submitButton = view.findViewById(R.id.submitBTN);
        discardButton = view.findViewById(R.id.discardBTN);
        urlInput = view.findViewById(R.id.inputUrlET);
        progressBar=view.findViewById(R.id.progressBar);

        // A recreated view gets the adapter the fragment already holds.
        if(adapter!=null) recyclerView.setAdapter(adapter);
        // Reads the database as soon as the view exists so the list shows at once; on the first
        // run this also builds the adapter.
        refreshList();

        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeIn = AnimationUtils.loadAnimation(context,
                        R.anim.fade_in);

                discardButton.startAnimation(fadeIn);
                // The field is cleared 100 ms after the fade starts, on the thread that created
                // the Handler.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        urlInput.setText("");
                    }
                },100);

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fadeIn = AnimationUtils.loadAnimation(context,R.anim.fade_in);
                submitButton.startAnimation(fadeIn);

                // Trimming makes input of spaces alone count as empty.
                userName = urlInput.getText().toString().trim();
                // The name is kept for this tap; a blank one gets the empty-input message.
                final String name = userName;
                // The typed name goes after the site URL: for example, "abc" gives smuleWebUrl +
                // "/abc". The site checks below test this built URL, not the raw input.
                String profileUrl = AppConfig.smuleWebUrl+"/"+userName;
                hideKeyboard(getActivity());
                Handler handler = new Handler();
                // The checks run 300 ms after the tap, once the fade has started and the keyboard
                // has been asked to hide.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Without storage permission nothing is fetched; the permission is
                        // requested, and the user must tap again after granting it.
                        if (hasStoragePermission()){
                            if(profileUrl==null||profileUrl.isEmpty()||name.isEmpty()){
                                Snackbar.make(getActivity().findViewById(android.R.id.content),getResources().getString(R.string.stringCheck), Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            String extractedUrl;
                            if(profileUrl.contains(AppConfig.smuleUrl) || profileUrl.contains(AppConfig.linkUrl) || profileUrl.contains(AppConfig.smuleWebUrl)){
                                // extractUrl gives an empty string when no URL in the text matches
                                // its pattern and a site URL.
                                extractedUrl = extractUrl(profileUrl);
                            }
                            else {
                                Snackbar.make(getActivity().findViewById(android.R.id.content),getResources().getString(R.string.notValidURL), Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            if(NetworkUtils.isOnline(context)){
                                // The spinner shown here is hidden by saveUser or by either error
                                // path in the task.
                                progressBar.setVisibility(View.VISIBLE);
                                // The task starts only when the extracted text passes Android's
                                // web URL pattern; an empty string fails this test.
                                if(Patterns.WEB_URL.matcher(extractedUrl).matches()){
                                    // The task carries this tap's name, so a second tap before the
                                    // result arrives does not change the saved name.
                                    new FetchProfileTask().execute(extractedUrl, name);
                                }
                            }
                            else {
                                Snackbar.make(getActivity().findViewById(android.R.id.content),getResources().getString(R.string.noInternet), Snackbar.LENGTH_LONG).show();
                            }
                        }
                        else {
                            requestStoragePermission();
                        }
                    }
                },300);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        users = new ArrayList<Singer>();

        dbHelper=new FavoritesDbHelper(context, dbName, null, dbVersion);
    }

    /**
     * Rebuilds the list from the database. loadAll returns a new list, so users then points to a
     * fresh object, and reversing it puts the rows loadAll returns last at the top. The adapter is
     * built once with its listeners, and later calls only hand it the new list.
     */
    public void refreshList(){

        users.clear();
        users = dbHelper.loadAll();
        Collections.reverse(users);
        if(adapter==null){
            adapter = new UserAdapter(getActivity(),users);
            adapter.setRemoveListener(new UserAdapter.UserRemoveListener() {
                @Override
                public void onRemoveClick(int position) {
                    // The position refers to the reversed list the adapter shows, so the handle
                    // taken here is the tapped row's; that name is deleted and the list reloaded.
                    dbHelper.deleteByName(users.get(position).getHandle());
                    refreshList();
                    Toast.makeText(getActivity(),R.string.deletedUser, Toast.LENGTH_LONG).show();
                }
            });

            adapter.setClickListener(new UserAdapter.UserClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Opens the profile screen with the stored handle, trimmed.
                    ProfileActivity.start(getActivity(), users.get(position).getHandle().trim());

                }
            });

            // recyclerView must already be set, so the first refreshList needs onViewCreated to
            // have run.
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter.setUsers(users);
        }
    }


    /**
     * Starts the page download; its String result and onPostExecute carry nothing, since the work
     * is finished in the Ion callback.
     */
    public class FetchProfileTask extends AsyncTask<String,String,String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Ion loads params[0] on its own and returns at once, so doInBackground returns null
            // before the page arrives; params[1] is the name saved with the picture.
            Ion.with(context).load(params[0]).asString().setCallback(new com.koushikdutta.async.future.FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    // A failed request hides the progress bar and tells the user.
                    if(result!=null){
                        prepareResult(result, params[1]);

                    }
                    else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
                    }
                }
            });

            return null;
        }

        // Reads the profile picture URL out of the page's inline scripts and saves the user
        private void prepareResult(String str, String name){
            try {

                String thumbnail="";
                // Script tags are checked in page order, and the first one that yields a non-empty
                // picture URL is saved and ends the method.
                for(org.jsoup.nodes.Element element:org.jsoup.Jsoup.parse(str).body().getElementsByTag("script")){
                    String processed = element.toString();

                    String smuleProfile = "Profile:";
                    // A script without "Profile:" is skipped.
                    if(!processed.contains(smuleProfile)) continue;
                    // Takes the text after the first "Profile:" up to any next one, then cuts it
                    // at the first "num_performances".
                    String afterProfile = processed.split(smuleProfile)[1];
                    String numPerformance = "num_performances";
                    String beforeCount = afterProfile.split(numPerformance)[0];
                    String imgHttps = "https://";
                    String jpg = ".jpg\"";
                    thumbnail = beforeCount.substring(beforeCount.indexOf(imgHttps), beforeCount.indexOf(jpg));
                    if (thumbnail != null && thumbnail.length() > 0) {
                        // The count is stored as 0, which insert writes into the userId column.
                        Singer model=new Singer(name,thumbnail+".jpg",0);
                        saveUser(model);
                        return;
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            // No picture was found: nothing is saved, and the user is told.
            progressBar.setVisibility(View.GONE);
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onPostExecute(String res) {
            super.onPostExecute(res);
        }
    }


}
