/*
 * Shows the event's photos full screen in a swipeable pager, opening at the index passed in the
 * intent. The photo list is read from EventImageLab when the activity is created. Each page is a
 * fragment that EventImageFragment builds from its position alone.
 */
package com.velrevan.qhweishi.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.entity.EventImage;
import com.velrevan.qhweishi.entity.lab.EventImageLab;

import java.util.List;

public class EventImageActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private static final String IMAGE_INDEX = "EVENT_IMAGE_INDEX";

    /**
     * Builds the launch intent, where index is the page to show first.
     */
    public static Intent newIntent(Context context, int index){
        Intent intent = new Intent(context,EventImageActivity.class);
        intent.putExtra(IMAGE_INDEX,index);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        //全屏
        //设置当前窗口为全屏窗口
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_event_image);
        // A missing index opens the first page.
        int index = getIntent().getIntExtra(IMAGE_INDEX,0);
        List<EventImage> eventImages = EventImageLab.getEventImages();

        mViewPager = findViewById(R.id.image_view_pager);
        FragmentManager fragmentManager = getSupportFragmentManager();
        mViewPager.setAdapter(new FragmentPagerAdapter(fragmentManager) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return EventImageFragment.onCreateFragment(position);
            }

            @Override
            public int getCount() {
                // The page count is the size of the list read in onCreate, so photos added to
                // EventImageLab afterwards do not add pages.
                return eventImages.size();
            }
        });
        // Called after the adapter is attached, so the pager has pages to move to.
        mViewPager.setCurrentItem(index);
    }
}
