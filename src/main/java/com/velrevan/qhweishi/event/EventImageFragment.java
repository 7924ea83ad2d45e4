/*
 * Shows one alarm image at full size. onCreateFragment stores a list index in the arguments,
 * onCreate reads it and looks the image up in the shared EventImageLab list, and onCreateView
 * shows that bitmap with a "position / total" counter. The back button finishes the hosting
 * activity instead of only removing the fragment.
 */
package com.velrevan.qhweishi.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.entity.EventImage;
import com.velrevan.qhweishi.entity.lab.EventImageLab;

import java.util.List;

/**
 * 功能描述：告警大图界面的Fragment
 */
public class EventImageFragment extends Fragment {
    /**
     * Argument key that onCreateFragment writes the index under and onCreate reads it back from.
     */
    private static final String EXTRA_IMAGE = "event_image";
    private ImageView mBack;
    private EventImage mEventImage;
    private int mPosition;

    // 通过onCreateFragment方法传入数据
    public static Fragment onCreateFragment(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_IMAGE, position);

        EventImageFragment eventImageFragment = new EventImageFragment();
        eventImageFragment.setArguments(bundle);
        return eventImageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //解析数据
        mPosition = getArguments().getInt(EXTRA_IMAGE);
        // The index must lie within the list from EventImageLab.getEventImages(), otherwise get
        // throws; onCreateView reads the same list again only for its size.
        mEventImage = EventImageLab.getEventImages().get(mPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_image, container, false);
        TextView number = view.findViewById(R.id.event_deal_image_number);
        TextView all = view.findViewById(R.id.event_deal_image_all);
        ImageView image = view.findViewById(R.id.event_deal_big_image);
        mBack = view.findViewById(R.id.event_image_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole hosting activity, so every page it holds closes, not just
                // this fragment.
                getActivity().finish();
            }
        });
        List<EventImage> eventImages = EventImageLab.getEventImages();

        // The counter is one-based: position 0 in a list of 5 shows "1" and "/5". Adding "" makes
        // the int a string, because setText(int) would treat the number as a resource id.
        number.setText(mPosition + 1 + "");
        all.setText("/" + eventImages.size());
        image.setImageBitmap(mEventImage.getBitmap());
        return view;
    }
}
