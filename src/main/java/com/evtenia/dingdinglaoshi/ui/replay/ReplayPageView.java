/*
 * Replays a recorded whiteboard lesson onto an existing view tree and extends a playback
 * controller. applyAction takes one action at a time: a paint stroke, a page change, an image, an
 * image move, a text tag, a page clear or a stroke revert. Per-page image URLs, image transforms
 * and text tags are kept in maps keyed by page id, so a page can be rebuilt when a change_page
 * action arrives. Strokes go to MyPalette, the background bitmap to TouchImageView, and text tags
 * into a FrameLayout placed through the palette's coordinate conversion. Controller clicks are
 * forwarded to a StepListener, and a pause overlay pages through a teacher fragment and course
 * lists fetched from the server.
 */
package com.evtenia.dingdinglaoshi.ui.replay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.CourseListBean;
import com.evtenia.dingdinglaoshi.bean.PaintInfo;
import com.evtenia.dingdinglaoshi.bean.ReplayAction;
import com.evtenia.dingdinglaoshi.bean.StuRecommendCourseBean;
import com.evtenia.dingdinglaoshi.bean.TextTagInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.callback.StepListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.JustifyTextView;
import com.evtenia.dingdinglaoshi.view.MyPalette;
import com.evtenia.dingdinglaoshi.view.OneToOneScaleRelativeLayout;
import com.evtenia.dingdinglaoshi.view.TouchImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReplayPageView extends ReplayController
{
    private TouchImageView touchImageView;
    private FrameLayout containerLayout;

    private FrameLayout textContainer;

    private MyPalette palette;


    private ImageView image;

    /**
     * Runs the delayed palette refreshes; release() removes pending callbacks and sets this field
     * to null.
     */
    private Handler handler = new Handler();

    private OneToOneScaleRelativeLayout scaleLayout;

    /**
     * May be null; every forwarding override checks it before calling.
     */
    private StepListener listener = null;

    private Activity activity;
    private View rootView;

    /**
     * Background image URL per page, filled by new_image actions and read again when change_page
     * switches to that page.
     */
    private Map<Integer,String> pageImageUrls = new HashMap<Integer,String>();
    /**
     * Text tags per page, in board coordinates, redrawn on change_page and dropped by clean_page.
     */
    private Map<Integer,List<TextTagInfo>> pageTextTags = new HashMap<Integer,List<TextTagInfo>>();
    /**
     * Image transform (rotation, translation, scale) per page, written by relocate_image and
     * reused when the page's image is loaded later.
     */
    private Map<Integer,CoachImageOperation> pageOperations = new HashMap<Integer,CoachImageOperation>();
    /**
     * Page shown before any change_page action; reset sets it back to 1.
     */
    private int currentPage = 1;

    public ReplayPageView(Activity context,View rootView,StepListener step) {
        super(context,rootView);

        // These fields must be set before initViews, which reads both of them.
        this.activity = context;
        this.rootView = rootView;

        this.listener = step;
        // Binds views and listeners; the fields above must already be assigned.
        initViews();
        this.enterFullScreenMode();
        // Only the palette's page is set here; currentPage already starts at 1, so both agree.
        this.setCurrentPage(1);

    }

    /**
     * Pages for the pause overlay: position 0 is the teacher fragment and every later position is
     * a course page built from the shared course list.
     */
    class CoursePagerAdapter extends FragmentPagerAdapter {

        public CoursePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One teacher page plus one page per pair of courses, rounded up; for example, 5
            // courses give 5/2=2, plus 1, plus 1 for the odd course, so 4 pages. The count is 0
            // until setTeacherAndExam creates the teacher fragment.
            return teacherFragment!=null?(courseList.size()/2+1+(courseList.size()%2==1?1:0)):0;
        }

        @Override
        public Fragment getItem(int position) {
            if(position==0){
                return teacherFragment;
            }else{
                // Each course page gets its position and the whole list.
                return RecommendCourseFragment.newInstance(position, courseList);
            }
        }

    }


    private CoursePagerAdapter pagerAdapter;

    private View pauseView;

    private ViewPager viewPager;

    private RecommendTeacherFragment teacherFragment;

    private ArrayList<CourseDetailInfo> courseList = new ArrayList<CourseDetailInfo>();

    private String teacherId="";

    private int examId = 0;

    /**
     * Set to true once a non-empty teacher id arrives; only then does showPauseOverlay show the
     * overlay.
     */
    private boolean hasTeacher = false;

    /**
     * Does nothing without a teacher id. Adds teacher_id to the login parameters and, on a reply
     * with code 0, replaces the course list and refreshes the pager; a failed request leaves the
     * list as it was.
     */
    private void loadTeacherCourses(){
        if(!TextUtils.isEmpty(teacherId)){
            Map<String,String> map = UserPrefs.getInstance().getLoginParams();
            map.put("teacher_id",teacherId);

            UploadService.getInstance().sendRequest(ApiUrls.GET_LESSON_GROUP_LIST_BY_TEACHER,map,new ResultCallback() {

                @Override
                public void onSuccess(int requestId, String json) {
                    CourseListBean courseListBean = GsonUtils.fromJson(json, CourseListBean.class);
                    if(courseListBean!=null&&courseListBean.getCode()==0){
                        courseList.clear();
                        // A reply without a group list leaves the course list empty, not stale.
                        if(courseListBean.getLesson_group_list()!=null) {
                            courseList.addAll(courseListBean.getLesson_group_list());
                        }
                        pagerAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFail(int requestId, Exception ex) {

                }
            });
        }
    }

    private void initViews() {
        scaleLayout = (OneToOneScaleRelativeLayout) rootView.findViewById(R.id.scale_view);
        // When the scale layout changes, the palette rescales itself 200 ms later through the
        // shared handler.
        scaleLayout.setListener(new OneToOneScaleRelativeLayout.OnScaleListener() {
            @Override
            public void onScaleChanged() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(palette!=null){
                            palette.refreshScale();
                        }
                    }
                },200);
            }
        });
        containerLayout = (FrameLayout) rootView.findViewById(R.id.fl_container);
        textContainer = (FrameLayout) rootView.findViewById(R.id.fl_text_container);
        touchImageView = (TouchImageView) rootView.findViewById(R.id.touch_image_view);
        image = (ImageView) rootView.findViewById(R.id.img);
        palette = (MyPalette) rootView.findViewById(R.id.mypalette);

        pauseView = rootView.findViewById(R.id.cl_pause);
        nextButton = (ImageView) rootView.findViewById(R.id.iv_next);
        prevButton = (ImageView) rootView.findViewById(R.id.iv_pre);
        closeButton = (ImageView) rootView.findViewById(R.id.iv_close);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // Assumes the activity is an AppCompatActivity; any other Activity fails this cast.
        pagerAdapter= new CoursePagerAdapter(((AppCompatActivity)activity).getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        palette.setTapListener(new MyPalette.OnPaletteTapListener() {
            @Override
            public void onTap() {
                onPaletteTap();
            }
        });
        palette.resetState();

        // The board starts with drawing turned off, so touches do not add strokes during replay.
        this.setDrawEnabled(false);
        // Empty hook that runs once the views are bound.
        this.onViewsInitialized();
    }

    public void revertPaint(String album_id){
        if(this.palette!=null){
            this.palette.revertPaint(album_id);
        }
    }


    /**
     * A null operation becomes a default CoachImageOperation. The URL is decoded and loaded as a
     * bitmap through Glide, but setResource passes the bitmap and the transform to touchImageView
     * rather than setting it on the target ImageView.
     */
    public void loadImage(String path, CoachImageOperation operation) {

        if(operation==null){
            operation = new CoachImageOperation();
        }

        // The anonymous target needs an effectively final reference to the transform.
        final CoachImageOperation finalOperation = operation;
        com.velmenex.imagesharelib.ImageLoader.getInstance().getRequestManager(activity).load(ApiUrls.decodeUrl(path)).asBitmap().into(new com.bumptech.glide.request.target.ImageViewTarget<Bitmap>(image){
            @Override
            protected void setResource(Bitmap resource) {

                touchImageView.setImageBitamp(resource, finalOperation);

            }
        });


    }

    public void clearImage() {
        touchImageView.reset();
    }

    /**
     * Changes only the palette's page; applyAction's change_page also updates currentPage, which
     * decides where later actions are drawn.
     */
    public void setCurrentPage(int page_id){
        this.palette.setCurPage(page_id);
    }

    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void onPaletteTap(){
        onTouch(palette, null); // a tap on the board toggles the controls, as a touch on the controller does
    }

    public void onViewsInitialized() {
    }

    /**
     * Clears the shown page's strokes and every text view on screen; the stored tags in
     * pageTextTags remain.
     */
    public void clearCurrentPage() {
        if(this.palette!=null)
            this.palette.clearCurrentPage();
        clearTextTags();
    }

    /**
     * Clears only the strokes of the given page; text views on screen are left alone.
     */
    public void clearPagePaint(int page){

        if(this.palette!=null){
            this.palette.clearPage(page);
        }
    }

    public void clearTextTags(){
        if(textContainer!=null){
            textContainer.removeAllViews();
        }
    }

    /**
     * Tag coordinates are in board space; the palette converts them to view pixels for the
     * margins. Without a palette the raw values are used as pixels.
     */
    public void addTextTag(TextTagInfo textTagInfo){
        if(textTagInfo!=null&&textContainer!=null){
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            if(this.palette==null){
                layoutParams.leftMargin = (int)textTagInfo.getX();
                layoutParams.topMargin = (int)textTagInfo.getY();
            }else{
                layoutParams.leftMargin = (int)this.palette.toViewX(textTagInfo.getX());
                layoutParams.topMargin = (int)this.palette.toViewY(textTagInfo.getY());
            }

            textContainer.addView(createTextView(textTagInfo),layoutParams);
        }
    }

    public void addTextTags(List<TextTagInfo> textTagInfos){
        if(textTagInfos==null||textTagInfos.isEmpty()){
            return;
        }else{
            for(TextTagInfo textTagInfo:textTagInfos){
                addTextTag(textTagInfo);
            }
        }
    }

    /**
     * Font size is converted through the palette's x conversion and enlarged by 5%; a size of 0 or
     * less, or no palette, keeps the default text size.
     */
    private TextView createTextView(TextTagInfo info){
        TextView textView = new JustifyTextView(activity);
        textView.setText(info.getText());
        textView.setTextColor(activity.getResources().getColor(R.color.black));
        if(info.getSize()>0&&palette!=null){
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,palette.toViewX(info.getSize())*1.05f);
        }

        return textView;
    }


    public double convertX(float x){
        return palette==null?x:this.palette.toViewX(x);
    }

    public double convertY(float y){
        return palette==null?y:this.palette.toViewY(y);
    }


    public void setDrawEnabled(boolean enable){
        if(this.palette!=null){
            this.palette.setCanDraw(enable);
        }
    }

    /**
     * The redraw runs 200 ms later through the shared handler.
     */
    public void refreshPalette(){
        if(this.palette!=null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    palette.redraw();
                }
            }, 200);
        }
    }


    /**
     * Applies the actions in order on top of the current state, without resetting; a null or empty
     * list changes nothing.
     */
    public void replayActions(List<ReplayAction> replayActions){
        if(replayActions==null||replayActions.isEmpty()){
        }else{
            for(int i=0;i<replayActions.size();i++){
                ReplayAction replayAction = replayActions.get(i);
                applyAction(replayAction);
            }
        }
    }

    /**
     * Actions for pages other than currentPage are stored in the maps or in the palette and appear
     * only when a change_page to that page is applied. Unknown action names are ignored.
     */
    public void applyAction(ReplayAction replayAction){
        int page_id = replayAction.getPage_id();

        if(TextUtils.equals("new_paint", replayAction.getAction())){
            List<PaintInfo> paints = new ArrayList<PaintInfo>();
            PaintInfo paintInfo = new PaintInfo(replayAction.getPaint(), replayAction.getPaint_id());
            paints.add(paintInfo);
            // Strokes for the shown page use the list-first addPaints overload; strokes for any
            // other page use the page-first overload.
            if(currentPage==page_id){
                palette.addPaints(paints,page_id);
            }else {
                palette.addPaints(page_id,paints);
            }
        }else if(TextUtils.equals("change_page", replayAction.getAction())){
            // Rebuilds the new page from stored state: the image with its saved transform or a
            // cleared image, then the page's text tags in place of the previous page's.
            currentPage = page_id;
            this.setCurrentPage(page_id);

            if(pageImageUrls.get(page_id)!=null){
                // A fresh operation is filled from the stored one, so loadImage does not get the
                // object that later relocate_image actions change.
                CoachImageOperation operation = new CoachImageOperation();
                operation.setOperation(pageOperations.get(page_id));
                this.loadImage(pageImageUrls.get(page_id), operation);
            }else{
                this.clearImage();
            }

            this.clearTextTags();
            this.addTextTags(pageTextTags.get(page_id));
        }else if(TextUtils.equals("revert_paint", replayAction.getAction())){
            // The numeric paint id is turned into the string key revertPaint expects.
            this.revertPaint("" + replayAction.getPaint_id());
        }else if(TextUtils.equals("new_image", replayAction.getAction())){
            // The URL is always stored; the image loads now only if the page is shown, otherwise
            // the next change_page to it loads it.
            pageImageUrls.put(page_id, replayAction.getImgurl());
            //刚好切换到本页时
            if(currentPage==page_id){
                CoachImageOperation operation = new CoachImageOperation();
                operation.setOperation(pageOperations.get(page_id));
                this.loadImage(replayAction.getImgurl(), operation);
            }
        }else if(TextUtils.equals("clean_page", replayAction.getAction())){
            // The page's stored tags go first, so a later change_page to it shows no text.
            pageTextTags.remove(page_id);
            if(currentPage==page_id){
                this.clearCurrentPage();
            }else{
                //没有真正播放到这一页（直接seeko到这一页）
                this.clearPagePaint(page_id);
            }
        }else if(TextUtils.equals("new_text", replayAction.getAction())){
            // The tag list is created on the first text for a page and stored, so later actions
            // add to the same list.
            List<TextTagInfo> textTagInfos = pageTextTags.get(page_id);
            if(textTagInfos==null){
                textTagInfos = new ArrayList<TextTagInfo>();
                pageTextTags.put(page_id,textTagInfos);
            }
            TextTagInfo info = new TextTagInfo();
            info.setDrawing_id(replayAction.getDrawing_id());
            info.setPage_id(page_id);
            info.setX(replayAction.getX());
            info.setY(replayAction.getY());
            info.setText(replayAction.getText());
            info.setSize(replayAction.getSize());
            textTagInfos.add(info);
            if(currentPage==page_id){
                this.addTextTag(info);
            }
        }else if(TextUtils.equals("relocate_image", replayAction.getAction())){
            // Java's remainder keeps the sign, so 450 becomes 90 while -90 stays -90.
            int degree = replayAction.getDegree()%360;
            // Translation is converted to view pixels when the action is applied, using the
            // palette's mapping at that moment; scale is stored as received.
            double translateX = this.convertX((float)replayAction.getTranslateX());
            double translateY = this.convertY((float)replayAction.getTranslateY());
            double scale = replayAction.getScale();
            CoachImageOperation operation = pageOperations.get(page_id);
            // The first move on a page creates its stored transform; later moves change that same
            // object.
            if(operation==null){
                operation = new CoachImageOperation();
                pageOperations.put(page_id,operation);
            }

            operation.setDegree(degree);
            operation.setTranslateX(translateX);
            operation.setTranslateY(translateY);
            operation.setScale(scale);

            // Reloads right away only when the page is shown and already has an image URL.
            if(currentPage==page_id&&pageImageUrls.get(page_id)!=null){
                this.loadImage(pageImageUrls.get(page_id), operation);

            }
        }
    }



    /**
     * Drops all stored per-page state, clears the views and palette, and sets currentPage back to
     * 1 so that stored actions start again from the first page.
     */
    public void reset(){

        pageImageUrls.clear();
        pageOperations.clear();
        pageTextTags.clear();
        this.clearCurrentPage();
        touchImageView.reset();
        if(this.palette!=null) {
            this.palette.resetState();
        }
        currentPage = 1;
    }

    @Override
    protected void onFullscreenClick() {
        super.onFullscreenClick();
    }

    @Override
    protected void onStartClick() {
        // The controller handles the click first, then the listener is told.
        super.onStartClick();
        if(this.listener!=null){
            this.listener.onStartPlay();
        }
    }



    @Override
    public void onDownloadClick() {
        super.onDownloadClick();
        if(this.listener!=null){
            this.listener.onDownload();
        }
    }

    @Override
    protected void onPlayPauseClick() {
        super.onPlayPauseClick();
        if(this.listener!=null){
            this.listener.onPlayPause();
        }
    }


    /**
     * Unlike replayActions, first clears everything and then applies the list from the start, so
     * the screen matches exactly the given actions.
     */
    public void replayFrom(List<ReplayAction> replayActions) {

        reset();
        if(replayActions==null||replayActions.isEmpty()){

        }else{
            for(int i=0;i<replayActions.size();i++){
                ReplayAction replayAction = replayActions.get(i);
                applyAction(replayAction);
            }
        }
    }

    @Override
    public void seekTo(int position) {
        // The position is handed to the listener after the controller has handled the seek.
        super.seekTo(position);
        if(this.listener!=null){
            this.listener.onSeek(position);
        }
    }

    private ImageView prevButton;

    private ImageView nextButton;

    private ImageView closeButton;

    @Override
    public void onClick(View v) {
        // The controller gets every click first; then the overlay's next, previous and close
        // buttons are handled here.
        super.onClick(v);
        if(v.getId()==R.id.iv_next){
            int pos = viewPager.getCurrentItem();
            // Moves forward but stops at the last page; with 4 pages, item 3 stays 3.
            pos = pos<pagerAdapter.getCount()-1?pos+1:pos;
            viewPager.setCurrentItem(pos,true);
        }else if(v.getId()==R.id.iv_pre) {
            int pos = viewPager.getCurrentItem();
            pos = pos-1;
            // Moves back only while the new index is valid, so item 0 stays put.
            if(pos>=0&&pos< pagerAdapter.getCount()){
                viewPager.setCurrentItem(pos,true);
            }
        }else if(v.getId()==R.id.iv_close){
            hidePauseOverlay();
        }
    }

    /**
     * hasTeacher is only ever set to true here, never back to false. The teacher fragment is
     * created even for an empty id, which makes the pager count non-zero. A positive exam id loads
     * exam recommendations; otherwise the teacher's own courses are loaded.
     */
    public void setTeacherAndExam(String teacherId,int examId){
        this.teacherId = teacherId;
        this.examId = examId;
        if(!TextUtils.isEmpty(this.teacherId)){
            hasTeacher = true;
        }

        teacherFragment = RecommendTeacherFragment.newInstance(teacherId);
        pagerAdapter.notifyDataSetChanged();

        if(this.examId<=0){
            loadTeacherCourses();
        }else{
            loadRecommendCourses();
        }
    }

    /**
     * Needs both a positive exam id and a teacher id; on a reply with code 0 it replaces the
     * course list the same way the teacher course request does.
     */
    private void loadRecommendCourses(){
        if(this.examId>0&&!TextUtils.isEmpty(this.teacherId)){
            Map<String,String> map = UserPrefs.getInstance().getLoginParams();
            map.put("exam_id",""+examId);
            map.put("teacher_id",teacherId);

            UploadService.getInstance().sendRequest(ApiUrls.GET_RECOMMEND_LESSONS_BY_EXAM,map,new ResultCallback() {

                @Override
                public void onSuccess(int requestId, String json) {
                    StuRecommendCourseBean recommendCourseBean = GsonUtils.fromJson(json, StuRecommendCourseBean.class);
                    if(recommendCourseBean!=null&&recommendCourseBean.getCode()==0){
                        courseList.clear();
                        if(recommendCourseBean.getRecommeded_group_list()!=null) {
                            courseList.addAll(recommendCourseBean.getRecommeded_group_list());
                        }
                        pagerAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFail(int requestId, Exception ex) {

                }
            });
        }
    }




    /**
     * Shows the overlay only when a teacher was set.
     */
    public void showPauseOverlay(){
        if(hasTeacher){
            this.pauseView.setVisibility(View.VISIBLE);
        }
    }

    public void hidePauseOverlay(){
        this.pauseView.setVisibility(View.GONE);
    }

    /**
     * Loading and paused states show the overlay, if a teacher was set.
     */
    @Override
    public void showLoadingState() {
        super.showLoadingState();
        this.showPauseOverlay();
    }

    @Override
    protected void hideAllControls() {
        super.hideAllControls();
    }

    @Override
    public void showPausedControls() {
        super.showPausedControls();

        this.showPauseOverlay();
    }

    /**
     * Error, playing, live playing and start-loading states all hide the overlay.
     */
    @Override
    public void showErrorState() {
        super.showErrorState();
        this.hidePauseOverlay();
    }

    @Override
    public void showPlayingControls() {
        super.showPlayingControls();
        this.hidePauseOverlay();
    }

    @Override
    public void showLivePlayingControls() {
        super.showLivePlayingControls();
        this.hidePauseOverlay();
    }

    @Override
    public void showStartLoading() {
        super.showStartLoading();
        this.hidePauseOverlay();
    }
}
