/*
 * Shows alarm events for a date range in a list and lets the user narrow that list by bridge code,
 * handling person or status. Each load sends a JSON POST on a worker thread, stores the parsed
 * events in mEvents, then on the UI thread rebuilds the selector options from those events and
 * swaps in a new adapter. onCreateView sets the default range and starts the first load, and
 * onResume, swipe-to-refresh and the date picker's sendContent callback reload with mStartTime and
 * mEndTime. Picking a selector option filters mEvents in memory without a new request, and tapping
 * a row opens the event detail screen.
 */
package com.velrevan.qhweishi.alarm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.hutool.json.JSONObject;

import com.bryant.selectorlibrary.DSelectorPopup;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.entity.Event;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.EventLab;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.event.DatePickerFragment;
import com.velrevan.qhweishi.event.EventDetailActivity;
import com.velrevan.qhweishi.utils.HttpUtils;
import com.velrevan.qhweishi.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AlarmFragment extends Fragment implements DatePickerFragment.EventDateListener{
    private static final String DIALOG_DATE = "DialogDate";
    /**
     * Options for the three selectors: codes and users are refilled from every fetch, and the
     * status list holds four fixed labels.
     */
    private ArrayList<String> mAlarmCode = new ArrayList<>();
    private ArrayList<String> mAlarmUser = new ArrayList<>();
    private ArrayList<String> mAlarmStatus = new ArrayList<>();
    private TextView mTimeText;
    private TextView mCodeText;
    private TextView mUserText;
    private TextView mStatusText;

    /**
     * The token is read once here; both requests send it as the Authorization header.
     */
    private User mUser;
    private String mToken;

    /**
     * The current query range, shared by every reload path so that refreshes keep a range picked
     * earlier.
     */
    private String mStartTime;
    private String mEndTime;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView mRecyclerView;
    /**
     * Result of the latest fetch: it is written on the worker thread and read on the UI thread by
     * the filters, and filtering never replaces it.
     */
    private List<Event> mEvents;
    private View mMain;

    private AlarmAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUser = UserLab.getUser(getActivity(), null);
        mToken = mUser.getToken();
    }

    /**
     * Reloads with the range in use: the default one until a date is picked, then the picked one.
     */
    @Override
    public void onResume() {
        super.onResume();

        // On first display, both onCreateView and onResume start a load.
        mSwipeRefreshLayout.setRefreshing(true);
        initData(null, mStartTime, mEndTime, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_v_alarm, container, false);
        mMain = view.findViewById(R.id.alarm_main);

        mTimeText = view.findViewById(R.id.alarm_time_text);
        mCodeText = view.findViewById(R.id.alarm_code_text);
        mUserText = view.findViewById(R.id.alarm_user_text);
        mStatusText = view.findViewById(R.id.alarm_status_text);

        mSwipeRefreshLayout = view.findViewById(R.id.alarm_swipe_refresh);
        mSwipeRefreshLayout.setRefreshing(true);

        mRecyclerView = view.findViewById(R.id.alarm_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The default range from TimeUtils is used until the date picker reports another one.
        mStartTime = TimeUtils.getStartTime();
        mEndTime = TimeUtils.getEndTime();
        initData(null, mStartTime, mEndTime, null);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData(null, mStartTime, mEndTime, null);
            }
        });

        mTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                // The fragment passes itself as the listener, so the picked range comes back
                // through sendContent.
                DatePickerFragment dialog = new DatePickerFragment(AlarmFragment.this);
                dialog.show(manager, DIALOG_DATE);
            }
        });

        return view;
    }

    /**
     * At every call in this class, bridgeCode and status are null and only the range varies, so
     * narrowing happens locally in the selector listeners.
     */
    private void initData(String bridgeCode, String startTime, String endTime, Integer status) {

        // Clearing first keeps repeated loads from stacking duplicate labels; rebuilding the
        // selector replaces the status view's click listener with a new popup.
        mAlarmStatus.clear();
        mAlarmStatus.add("未查看");
        mAlarmStatus.add("已查看");
        mAlarmStatus.add("已完成");
        mAlarmStatus.add("误报");
        initSelector("桥涵状态", mStatusText, mAlarmStatus, 2);

        // The request blocks, so it runs off the main thread. Every view change is posted back
        // to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A single request with pageSize 1000 is the only fetch, so at most one page
                    // of up to 1000 events is listed.
                    String queryEventJson = eventUrl(bridgeCode, startTime, endTime, null, 1000, status);
                    mEvents = EventLab.getEventList(getActivity(), queryEventJson);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // distinct keeps the first occurrence of each value in fetch
                                // order; for example, codes A, B, A become the options A and B.
                                List<String> codes = mEvents.stream().map(x -> x.getBridgeCode()).distinct().collect(Collectors.toList());
                                mAlarmCode.clear();
                                mAlarmCode.addAll(codes);

                                List<String> handledBys = mEvents.stream().map(x -> x.getHandledBy()).distinct().collect(Collectors.toList());
                                mAlarmUser.clear();
                                mAlarmUser.addAll(handledBys);

                                // Selectors are rebuilt only when at least one value exists; after
                                // an empty result, the code and user views keep the popup from the
                                // previous load.
                                if (mAlarmCode.size() != 0) {
                                    initSelector("桥涵编号", mCodeText, mAlarmCode, 0);
                                }
                                if (mAlarmUser.size() != 0) {
                                    initSelector("处置人员", mUserText, mAlarmUser, 1);
                                }


                                // A fresh adapter over the full list also clears any filter
                                // applied before the reload.
                                mAdapter = new AlarmAdapter(mEvents);
                                mRecyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                                mSwipeRefreshLayout.setRefreshing(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures in the request or in parsing reach here, and the refresh layout is
                    // handed to HttpUtils.loadFailed from the worker thread.
                    HttpUtils.loadFailed(mSwipeRefreshLayout);
                }
            }
        }).start();
    }

    /**
     * index picks the filter: 0 matches bridge code, 1 matches handler, and 2 maps the label to a
     * status code. Each call builds a new popup and replaces the view's click listener.
     */
    private void initSelector(String title, View view, ArrayList<String> arrayList, int index) {
        DSelectorPopup dSelectorPopup = new DSelectorPopup(getActivity(), arrayList);
        dSelectorPopup.setTitleText(title)
                .setButtonText("确认")
                .setButton_background(getResources().getDrawable(R.drawable.ic_register_button))
                .build();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dSelectorPopup.popOutShadow(mMain);
            }
        });

        dSelectorPopup.setSelectorListener(new DSelectorPopup.SelectorClickListener() {
            // State kept by this one listener instance: status holds the last mapped code and
            // starts at 0.
            int status;
            List<Event> events = new ArrayList<>();

            @Override
            public void onSelectorClick(final int position, final String text) {
                if (index == 0) {
                    events = mEvents.stream().filter(x -> x.getBridgeCode().equals(text)).collect(Collectors.toList());
                } else if (index == 1) {
                    // Objects.equals lets an event with a null handler match a null option without
                    // throwing.
                    events = mEvents.stream().filter(x -> Objects.equals(x.getHandledBy(), text)).collect(Collectors.toList());
                } else if (index == 2) {
                    // These codes match the server's: 0 unseen, 1 seen, 99 done, 10 false report.
                    if (text.equals("未查看")) {
                        status = 0;
                    } else if (text.equals("已查看")) {
                        status = 1;
                    } else if (text.equals("已完成")) {
                        status = 99;
                    } else if (text.equals("误报")) {
                        status = 10;
                    }
                    // The int status is boxed for the comparison; choosing the done label sets 99
                    // and keeps only events whose status equals 99.
                    events = mEvents.stream().filter(x -> x.getStatus().equals(status)).collect(Collectors.toList());
                }
                // The filter always starts from the full fetched list, so picking a second option
                // replaces the first filter instead of combining with it.
                mAdapter = new AlarmAdapter(events);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                dSelectorPopup.dismissPopup();
            }
        });
    }

    @Override
    public void sendContent(String startTime, String endTime) {
        // Storing the range before reloading makes later refreshes and onResume reuse it.
        mStartTime = startTime;
        mEndTime = endTime;
        initData(null, mStartTime, mEndTime, null);
    }


    private class AlarmHolder extends RecyclerView.ViewHolder {

        private TextView mBridge;
        private TextView mCode;
        private TextView mTime;
        private TextView mDept;
        private TextView mAlarmStatus;

        public AlarmHolder(View itemView) {
            super(itemView);

            mBridge = itemView.findViewById(R.id.item_alarm_bridge);
            mCode = itemView.findViewById(R.id.item_alarm_code);
            mTime = itemView.findViewById(R.id.item_alarm_time);
            mDept = itemView.findViewById(R.id.item_alarm_dept);
            mAlarmStatus = itemView.findViewById(R.id.item_alarm_status);
        }

        /**
         * Only statuses 0, 1 and 99 get a label and colour; any other value, such as 10, shows
         * empty text.
         */
        public void bind(Event event) {
            mBridge.setText(event.getBridgeCode());
            mCode.setText("编号:" + event.getCode());
            mTime.setText("时间:" + event.getAlarmTime());
            mDept.setText("工务段:" + event.getAddress());

            switch (event.getStatus()) {
                case 0:
                    mAlarmStatus.setText("未查看");
                    mAlarmStatus.setTextColor(Color.parseColor("#EC2E1C"));
                    break;
                case 1:
                    mAlarmStatus.setText("已查看");
                    mAlarmStatus.setTextColor(Color.parseColor("#FF9502"));
                    break;
                case 99:
                    mAlarmStatus.setText("已完成");
                    mAlarmStatus.setTextColor(Color.parseColor("#00BB7A"));
                    break;
                default:
                    mAlarmStatus.setText("");
                    break;
            }



            // The listener is set again on every bind so that a recycled row opens the event it
            // currently shows, by its id.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = EventDetailActivity.newIntent(getActivity(), event.getId());
                    startActivity(intent);
                }
            });
        }
    }

    private class AlarmAdapter extends RecyclerView.Adapter<AlarmHolder> {

        /**
         * Holds whichever list it was given, full or filtered, and shadows the fragment's field of
         * the same name.
         */
        private List<Event> mEvents;

        public AlarmAdapter(List<Event> events) {
            mEvents = events;
        }

        @NonNull
        @Override
        public AlarmHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_alarm, parent, false);

            return new AlarmHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AlarmHolder holder, int position) {
            Event event = mEvents.get(position);
            holder.bind(event);
        }

        @Override
        public int getItemCount() {
            return mEvents.size();
        }

    }

    /**
     * Builds the query JSON sorted on createTime, posts it to ConfigFile.EVENT_URL and returns the
     * raw response body for EventLab to parse. execute blocks, so this must run off the main
     * thread.
     */
    private String eventUrl(String bridgeCode, String alarmTimeStart, String alarmTimeEnd, Integer pageNo, Integer pageSize, Integer status) throws Exception {

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("sortField", "createTime");
        jsonObject.put("sortOrder", "dascend");
        jsonObject.put("bridgeCode", bridgeCode);
        jsonObject.put("alarmTimeStart", alarmTimeStart);
        jsonObject.put("alarmTimeEnd", alarmTimeEnd);
        jsonObject.put("status", status);
        jsonObject.put("pageNo", pageNo);
        jsonObject.put("pageSize", pageSize);

        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());

        Request request = new Request.Builder()
                .url(ConfigFile.EVENT_URL)
                .post(requestBody)
                .addHeader("Authorization", mToken)
                .build();
        // The body is read and returned without checking the HTTP status code.
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Sends a PUT with an id and status to ConfigFile.UPDATE_EVENT_URL using the same token
     * header; like eventUrl, it blocks until the response arrives.
     */
    private void updateEvent(Long id, Integer status) throws Exception {

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", id);
        jsonObject.put("status", status);

        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());

        Request request = new Request.Builder()
                .url(ConfigFile.UPDATE_EVENT_URL)
                .put(requestBody)
                .addHeader("Authorization", mToken)
                .build();
        Response response = client.newCall(request).execute();
        // The body is read only so that the response is consumed; OkHttp's string() also closes
        // it.
        response.body().string();
    }
}
