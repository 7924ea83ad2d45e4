/*
 * Shows the alarm events for one bridge in a list, loaded from a server by date range and filtered
 * in place by bridge code, handler or status. onCreate reads the bridge from the arguments and the
 * user's token, and onCreateView wires the views, sets a default range and starts the first load.
 * initData fetches on a background thread, parses the result through EventLab, and then, on the UI
 * thread, fills the selector option lists and replaces the adapter. Selector picks filter the
 * cached mEvents without a new request, while date picks arrive through sendContent and trigger a
 * new load.
 */
package com.velrevan.qhweishi.monitor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.hutool.json.JSONObject;

import com.bryant.selectorlibrary.DSelectorPopup;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.entity.Bridge;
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

/**
 * Implements the picker's listener so that the range chosen in DatePickerFragment comes back
 * through sendContent.
 */
public class MonitorEventFragment extends Fragment implements DatePickerFragment.EventDateListener {

    /**
     * Range strings start as TimeUtils defaults, are replaced by sendContent, and are reused by
     * pull-to-refresh and onResume.
     */
    private String mStartTime, mEndTime;
    private TextView mTimeText, mCodeText, mUserText, mStatusText;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private AlarmAdapter mAdapter;
    private User mUser;
    private String mToken;
    /**
     * Full list from the last successful load; every selector filter starts from it and never
     * replaces it.
     */
    private List<Event> mEvents;
    /**
     * Option lists for the code, handler and status selectors; each load clears and refills them.
     */
    private ArrayList<String> mAlarmCode = new ArrayList<>(), mAlarmUser = new ArrayList<>(), mAlarmStatus = new ArrayList<>();
    private View mMain;
    private Bridge mBridge;

    private static final String DIALOG_DATE = "DialogDate";
    private static final String BRIDGE_ARGS = "bridge_args";

    /**
     * The framework recreates fragments through a public no-argument constructor and then restores
     * the saved arguments.
     */
    public MonitorEventFragment() {
    }

    /**
     * The bridge goes in the arguments, so the fragment gets it back when it is recreated.
     */
    public MonitorEventFragment(Bridge bridge) {
        Bundle args = new Bundle();
        args.putSerializable(BRIDGE_ARGS, bridge);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment must have been created through
        // the Bridge constructor or had arguments set.
        mBridge = (Bridge) getArguments().getSerializable(BRIDGE_ARGS);
        // The token is read once here; every request sends it as the Authorization header.
        mUser = UserLab.getUser(getActivity(), null);
        mToken = mUser.getToken();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume reloads with the range in use, the same one that pull-to-refresh uses.
        mSwipeRefreshLayout.setRefreshing(true);
        // onCreateView has already set mStartTime and mEndTime, so this reload uses the current
        // range, not a fresh default.
        initData(mBridge.getCode(), mStartTime, mEndTime, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_v_alarm, container, false);
        mMain = v.findViewById(R.id.alarm_main);
        mTimeText = v.findViewById(R.id.alarm_time_text);
        mCodeText = v.findViewById(R.id.alarm_code_text);
        mUserText = v.findViewById(R.id.alarm_user_text);
        mStatusText = v.findViewById(R.id.alarm_status_text);
        mSwipeRefreshLayout = v.findViewById(R.id.alarm_swipe_refresh);
        // Shows the spinner before loading; it is cleared on the UI thread after a successful
        // load, or handed to HttpUtils.loadFailed on failure.
        mSwipeRefreshLayout.setRefreshing(true);
        mRecyclerView = v.findViewById(R.id.alarm_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Default range kept in fields so that refresh, resume and the date picker all share it.
        mStartTime = TimeUtils.getStartTime();
        mEndTime = TimeUtils.getEndTime();
        initData(mBridge.getCode(), mStartTime, mEndTime, null);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData(mBridge.getCode(), mStartTime, mEndTime, null);
            }
        });
        mTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                // The picker gets this fragment as its listener, so the range chosen there reaches
                // sendContent.
                DatePickerFragment dialog = new DatePickerFragment(MonitorEventFragment.this);
                dialog.show(manager, DIALOG_DATE);
            }
        });
        return v;
    }

    /**
     * 初始化数据
     */
    private void initData(String bridgeCode, String startTime, String endTime, Integer status) {
        // The status options are fixed but are rebuilt on each call; selector flag 2 maps these
        // labels to status codes.
        mAlarmStatus.clear();
        mAlarmStatus.add("未查看");
        mAlarmStatus.add("已查看");
        mAlarmStatus.add("已完成");
        mAlarmStatus.add("误报");
        initSelector("桥涵状态", mStatusText, mAlarmStatus, 2);
        // OkHttp's execute blocks, and Android rejects network calls on the main thread, so the
        // request runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // pageNo is null and pageSize is 1000, so this asks for one large page; every
                    // shown caller passes a null status, so the server applies no status filter.
                    String res = eventUrl(bridgeCode, startTime, endTime, null, 1000, status);
                    mEvents = EventLab.getEventList(getActivity(), res);
                    // Views may only be touched on the UI thread, so the list and selectors are
                    // updated here.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // distinct keeps the first-appearance order; for example, events
                                // with codes A, B, A give the options [A, B].
                                List<String> codes = mEvents.stream().map(event -> event.getBridgeCode()).distinct().collect(Collectors.toList());
                                mAlarmCode.clear();
                                mAlarmCode.addAll(codes);
                                List<String> handledBys = mEvents.stream().map(event -> event.getHandledBy()).distinct().collect(Collectors.toList());
                                mAlarmUser.clear();
                                mAlarmUser.addAll(handledBys);
                                // When a list is empty, no popup is built, so that text view keeps
                                // whatever click listener an earlier load gave it.
                                if (mAlarmCode.size() != 0) {
                                    initSelector("桥涵编号", mCodeText, mAlarmCode, 0);
                                }
                                if (mAlarmUser.size() != 0) {
                                    initSelector("处置人员", mUserText, mAlarmUser, 1);
                                }
                                // A new adapter over the full list replaces any filtered view left
                                // from before.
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
                    // Request and parse failures land here; exceptions inside the UI-thread block
                    // are only printed.
                    e.printStackTrace();
                    HttpUtils.loadFailed(mSwipeRefreshLayout);
                }
            }
        }).start();
    }

    /**
     * Builds a popup over names, opens it when view is clicked, and filters by flag: 0 by bridge
     * code, 1 by handler, 2 by status label.
     */
    private void initSelector(String title, View view, ArrayList<String> names, int flag) {

        DSelectorPopup selectorPopup = new DSelectorPopup(getActivity(), names);
        selectorPopup.setTitleText(title)
                .setButtonText("确认")
                .setButton_background(getResources().getDrawable(R.drawable.ic_register_button))
                .build();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //弹出窗口
                selectorPopup.popOutShadow(mMain);

            }
        });


        selectorPopup.setSelectorListener(new DSelectorPopup.SelectorClickListener() {
            // Per-listener state: each pick overwrites events, and status keeps the last mapped
            // code.
            List<Event> events = new ArrayList<>();
            int status;

            @Override
            public void onSelectorClick(int pos, String name) {
                if (flag == 0) {
                    // Exact string match on the bridge code against the picked option.
                    events = mEvents.stream().filter(event -> event.getBridgeCode().equals(name)).collect(Collectors.toList());
                } else if (flag == 1) {
                    // Objects.equals lets a null handler match a null option, which distinct keeps
                    // when some events have no handler.
                    events = mEvents.stream().filter(event -> Objects.equals(event.getHandledBy(), name)).collect(Collectors.toList());
                } else if (flag == 2) {
                    // These labels map to the server status codes 0, 1, 99 and 10 (false report);
                    // bind() labels and colours the first three.
                    if (name.equals("未查看")) {
                        status = 0;
                    } else if (name.equals("已查看")) {
                        status = 1;
                    } else if (name.equals("已完成")) {
                        status = 99;
                    } else if (name.equals("误报")) {
                        status = 10;
                    }
                    // For example, picking "已完成" sets status to 99 and keeps only events whose
                    // status equals 99; a name matching no branch reuses the previous status
                    // value, which is 0 at first.
                    events = mEvents.stream().filter(event -> event.getStatus().equals(status)).collect(Collectors.toList());
                }
                // Only the filtered list goes into the new adapter and mEvents is untouched, so
                // the next pick filters the full list again and only one filter applies at a time.
                mAdapter = new AlarmAdapter(events);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                selectorPopup.dismissPopup();
            }
        });
    }

    @Override
    public void sendContent(String startTime, String endTime) {
        // Stores the picked range before reloading, so later refreshes and resumes use it too.
        mStartTime = startTime;
        mEndTime = endTime;
        initData(mBridge.getCode(), mStartTime, mEndTime, null);
    }

    /**
     * Binds one event into an item_alarm row and opens its detail screen on tap.
     */
    private class AlarmHolder extends RecyclerView.ViewHolder {
        private TextView mBridge, mCode, mTime, mDept, mAlarmStatus;

        public AlarmHolder(View itemView) {
            super(itemView);
            mBridge = itemView.findViewById(R.id.item_alarm_bridge);
            mCode = itemView.findViewById(R.id.item_alarm_code);
            mTime = itemView.findViewById(R.id.item_alarm_time);
            mDept = itemView.findViewById(R.id.item_alarm_dept);
            mAlarmStatus = itemView.findViewById(R.id.item_alarm_status);
        }

        public void bind(final Event event) {
            mBridge.setText(event.getBridgeCode());
            mCode.setText("编号:" + event.getCode());
            mTime.setText("时间:" + event.getAlarmTime());
            mDept.setText("工务段:" + event.getAddress());
            // Only 0, 1 and 99 get a label and colour; any other status, 10 included, shows empty
            // text.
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
            }

            // The listener is set again on each bind, so a recycled row opens the event it shows
            // now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = EventDetailActivity.newIntent(getActivity(), event.getId());
                    startActivity(intent);
                }
            });
        }
    }

    private class AlarmAdapter extends RecyclerView.Adapter<AlarmHolder> {

        /**
         * Shadows the fragment's field; it holds whichever list it was given, full or filtered.
         */
        private List<Event> mEvents;

        public AlarmAdapter(List<Event> events) {
            mEvents = events;
        }

        @NonNull
        @Override
        public AlarmHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.item_alarm, parent, false);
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
     * Posts a JSON query sorted on createTime and returns the raw response body for EventLab to
     * parse; it blocks, so it must be called off the main thread.
     */
    private String eventUrl(String bridgeCode, String alarmTimeStart, String alarmTimeEnd, Integer pageNo, Integer pageSize, Integer status) throws Exception {
        JSONObject json = new JSONObject();
        json.put("sortField", "createTime");
        json.put("sortOrder", "dascend");
        json.put("bridgeCode", bridgeCode);
        json.put("alarmTimeStart", alarmTimeStart);
        json.put("alarmTimeEnd", alarmTimeEnd);
        json.put("status", status);
        json.put("pageNo", pageNo);
        json.put("pageSize", pageSize);

        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        // The token is sent as the header value exactly as stored, with nothing added.
        Request request = new Request.Builder().url(ConfigFile.EVENT_URL).post(requestBody).addHeader("Authorization", mToken).build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Sends a PUT with the event id and new status to the update URL; the response body is read
     * and discarded, and the call blocks like eventUrl.
     */
    private void updateEvent(Long id, Integer status) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("status", status);
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        Request request = new Request.Builder().url(ConfigFile.UPDATE_EVENT_URL).put(requestBody).addHeader("Authorization", mToken).build();
        Response response = client.newCall(request).execute();
        response.body().string();
    }

}
