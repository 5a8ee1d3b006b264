/*
 * Runs the first-launch flow: it builds a three-page welcome pager, stores Bluetooth as the
 * default connection type, and asks for location and storage permissions if any are missing. It
 * then locks the pager behind a password dialog. Each OK press saves the typed text and runs the
 * check again, so the dialog keeps coming back until the text matches the app_password string
 * resource. The page listener updates the three indicator dots and, until isAuthenticated is set,
 * snaps the pager back to the first page.
 */
package co.lanterel.android.admin;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;

import co.lanterel.android.admin.fragments.WelcomeConfiguration2Fragment;
import co.lanterel.android.admin.fragments.WelcomeExplanation;
import co.lanterel.android.admin.fragments.WelcomeFragment;

import java.util.ArrayList;

public class FirstLaunchActivity extends AppCompatActivity {

    public SectionsPagerAdapter mSectionsPagerAdapterConnected;

    /**
     * List order is page order: index 0 is the welcome page, then configuration, then explanation,
     * and the dot switch in onPageSelected relies on the same indices.
     */
    public ArrayList<Fragment> fragmentsList = new ArrayList<>();

    public ViewPager mViewPager;

    private AlertDialog.Builder builderSaved;
    private String UserPasswordOutput = "";
    /**
     * Set only by the matching branch of CheckForPassword and read by the page listener, so paging
     * stays locked until a correct entry.
     */
    private boolean isAuthenticated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_launch);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().hide();
        fragmentsList.add(new WelcomeFragment());
        fragmentsList.add(new WelcomeConfiguration2Fragment());
        fragmentsList.add(new WelcomeExplanation());

        mSectionsPagerAdapterConnected = new SectionsPagerAdapter(getSupportFragmentManager(), fragmentsList);

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapterConnected);
        // A limit of 4 is more than the three pages, so no page is destroyed while swiping and
        // each fragment keeps its state.
        mViewPager.setOffscreenPageLimit(4);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Written on every creation of this activity, replacing any value saved before.
        sharedPreferences.edit().putString("default_connection_type", "Bluetooth").apply();

        // If any one of the three permissions is missing, all three are requested together under
        // request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(int position) {

                ImageView imageViewDot1 = (ImageView) findViewById(R.id.imageViewDot1);
                ImageView imageViewDot2 = (ImageView) findViewById(R.id.imageViewDot2);
                ImageView imageViewDot3 = (ImageView) findViewById(R.id.imageViewDot3);

                // For example, position 1 fills the second dot and empties the other two. Position
                // 3 empties all of them.
                switch (position) {
                    case 0:
                        imageViewDot1.setImageResource(R.drawable.circle_plain);
                        imageViewDot2.setImageResource(R.drawable.circle_empty);
                        imageViewDot3.setImageResource(R.drawable.circle_empty);
                        break;
                    case 1:
                        imageViewDot1.setImageResource(R.drawable.circle_empty);
                        imageViewDot2.setImageResource(R.drawable.circle_plain);
                        imageViewDot3.setImageResource(R.drawable.circle_empty);
                        break;
                    case 2:
                        imageViewDot1.setImageResource(R.drawable.circle_empty);
                        imageViewDot2.setImageResource(R.drawable.circle_empty);
                        imageViewDot3.setImageResource(R.drawable.circle_plain);
                        break;
                    case 3:
                        imageViewDot1.setImageResource(R.drawable.circle_empty);
                        imageViewDot2.setImageResource(R.drawable.circle_empty);
                        imageViewDot3.setImageResource(R.drawable.circle_empty);
                        break;
                }

                // Runs after the dots are drawn, so a swipe made before authentication briefly
                // shows the new dot and then returns to page 0.
                if (!isAuthenticated)
                    mViewPager.setCurrentItem(0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        // Called last, after the pager and listener exist, so the dialog appears over the fully
        // built screen.
        CheckForPassword();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Compares the last entered text with the password resource. On a mismatch it shows a
     * non-cancelable dialog whose OK button stores the new text and calls this method again. Wrong
     * entries therefore reopen the dialog repeatedly, and only a match sets isAuthenticated.
     */
    public void CheckForPassword() {
        String apppass = getResources().getString(R.string.app_password);

        if (!UserPasswordOutput.equals(apppass)) {
            Log.i("TEST", "NNNNNNNNNNNNNNN");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Please enter the password");

            // Set up the input
            final EditText input = new EditText(this);
            // Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setView(input);

            // Set up the buttons
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stored before the recursive call so the next comparison sees this entry and
                    // not the previous one.
                    UserPasswordOutput = input.getText().toString();
                    CheckForPassword();
                }
            });

            // Back presses and taps outside the dialog cannot dismiss it, so OK is the only way to
            // close it.
            builder.setCancelable(false);
            builderSaved = builder;

            builder.show();

        } else {
            Log.i("TEST", "YYYYYYYYYYYYYYYYY");
            isAuthenticated = true;
        }
    }
}
