package com.vellerex.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Plays a teacher clip from assets, beeps, records the microphone to a temp PCM file until power
 * falls below a threshold, then plays the recording back; rounds run on readThread.
 */
public class MainActivity extends Activity {
    private static final String LOG_TAG = "AudioRecordTest";

    //Notification Control
    private RemoteViews mRemoteViews;
    private NotificationManager notificationManager;
    private static int NOTIFICATION_EX = 1;

    //Status of Buttons
    private CircleButton CircButton;
    /**
     * READY4REC means idle, so the next press starts a round; READY4STOP means a round is queued
     * or running.
     */
    private static int READYFLAG = 1;
    private static int READY4REC = 1, READY4STOP = 0;
    private boolean isRecording; //Temporary

    //Plays, Recording, Playback
    private AudioRecord aRecorder = null;
    private AudioTrack AT = null;
    private MediaPlayer BeepRecording = null, BeepPlayback = null;
    private HandlerThread readThread = new HandlerThread("") {
        @Override
        public void run() {
            super.run();
            // The looper has quit and the round it ran has ended, so the beeps are no longer used.
            BeepRecording.release();
            BeepPlayback.release();
        }
    };
    private Handler mHandler;

    //Files, Streaming
    private FileInputStream Fin = null;
    private FileOutputStream Fout = null;
    private DataInputStream DisTemp = null; // Temp. buffer disStream
    private DataInputStream DisAudio = null; //Real playback disStream
    private DataOutputStream DosRecord = null; // for Text-mode
    private static String mFileName = null;

    //ListViews, TextViews
    private TextView textView1, textView2,textView3,textViewNosFloor, textView4, tvWordRepeat, tvMinTime;
    private NumberPicker nPicker, nPicker2;

    /*
    Word.list
        "Pcm16bit22050FsWord" directory has words only
    Word.list
        "Pcm16bit22050FsSentence" directory has sentences only
     */
    private AssetManager AsM;
    private TextView tvWORD; // WORD Toplay
    private CheckBox checkbox_repeat;
    private String[] assetFileNamesWord = null, assetFileNamesSentence = null;
    /**
     * 39 entries from 1.0 to 20.0 in steps of 0.5, because 1.0 + 0.5 * 38 = 20.0.
     */
    private String[] secValues = new String[39]; //Make 1 - 20.0 Sec

    //Switches
    private boolean isOneTimeOn = false, isTeacher = true, isTestMode = false;

    //Parameters in Recording and Playback, and build-in primitive-types
    private int SAMPLERATE = 22050;
    private int CHANNELS = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Size in bytes, used both for each AudioRecord read and as the unit of a power frame.
     */
    private int bufferSize =
            AudioRecord.getMinBufferSize(SAMPLERATE, CHANNELS, AUDIO_FORMAT);

    //Variables for Real activity
    private double POWTHRINIT = 1000, PowThreshold = POWTHRINIT;
    /**
     * Seconds per frame is bufferSize divided by SAMPLERATE and by the int value of CHANNELS; for
     * example, 4410 bytes, 22050 Hz and a divisor of 1 give 0.2 s, or 5 frames per second.
     */
    private double updateRatio = 1.0,
            NosFloor = 0.0,
            SigFloor = 1.0,
            MinTimeSec = 1.0,
            SecPerFrame = bufferSize * 1.0 / SAMPLERATE / CHANNELS, // CHANNELS=2 Expand for Stereo Capability
            FramePerSec = (1.0 / SecPerFrame),
            MinMaxTimeDiff = 0.9;
    /**
     * At 5 frames per second, the 0.9 s difference gives 4 frames and the 30 s limit gives 150
     * frames.
     */
    private int MinMaxFrameDiff = (int) (MinMaxTimeDiff * FramePerSec),
            numFrameMax,
            numFrameMin,
            NUMFRAMELIMIT = (int) (30.0 * FramePerSec); //Size a Recordable frame array, 30 sec now but need to consider dynamic declaration

    private int iFidOld = 0,
            NumWordsRepeat = 1,
            iNumWordsRepeat = 1,
            iPlayKind = 0;
    /**
     * Values compared against iPlayKind.
     */
    private int BLANK = 0, WORD = 1, SENTENCE = 2, iPowUpdate=0; //Numbering iPlayKind in case the number increases

    ////////////////////////////////////////////////////////////////RunnableFlipCircButtonImage Start
    private Runnable RunnableFlipCircButtonImage = new Runnable() {
        @Override
        public void run() {
            if (iPlayKind == BLANK) {
                CircButton.setImageResource(R.drawable.record);
            } else
                CircButton.setImageResource(android.R.drawable.ic_media_play);
        }
    };
    //////////////////////////////////////////////////////////RunnableFlipCircButtonImage END

    private Runnable RunnableClearTvWord = new Runnable() {
        @Override
        public void run() {
            //Clear the displayed word
            tvWORD.setText("");
        }
    };

    //////////////////////////////////////////////////////////////////////RunnableRecording Start
    private Runnable RunnableRecording = new Runnable() {
        // These fields belong to the single runnable that reposts itself, so mPow and the buffers
        // carry over from one round to the next.
        int iFidNew;
        int j;
        double iPow, mPow=0;// For Averaging Power
        double ElapsedTimeSec = 0;
        byte[] buffer = new byte[bufferSize];
        byte[][] buffers = new byte[bufferSize][NUMFRAMELIMIT];
        int ReadByte;

        @Override
        public void run() {
            try {
                if (Fout != null) Fout.close(); // Closes the stream onCreate opened; a closed one stays closed.
                // Truncates the temp file at the start of every round.
                Fout = new FileOutputStream(mFileName);
            } catch (Exception e) {
                e.printStackTrace();
                // Without the temp file nothing can be recorded: end the round as a one-time round ends.
                READYFLAG = READY4REC;
                runOnUiThread(RunnableFlipCircButtonImage);
                return;
            }

            //Word Toplay
            if ((iPlayKind == WORD) | (iPlayKind == SENTENCE)) {

                //Hint # 1 Sleep is important to time
                try {
                    // Pauses 200 ms before the teacher clip.
                    Thread.sleep(200); // this number is effective in milli-second
                } catch (Exception e) {
                    Log.d(LOG_TAG, " # # # Thread Sleep Failed ");
                }

                //Match iPlayKind and AssetFileNameList _and TextView
                iFidNew = drawOneFileId();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (iPlayKind == WORD) {
                            tvWORD.setText(assetFileNamesWord[iFidNew]);
                        } else if (iPlayKind == SENTENCE) {
                            tvWORD.setText(assetFileNamesSentence[iFidNew]);
                        }
                    }
                });
                //Play the teacher's voice
                isTeacher = true;
                PlayOneFile(iFidNew);
                isTeacher = false;
            }
            //////////////////////Voice Playback Section

            //Hint #2 Start recording after BeepRecording duration -- Important to capture utterance after BeepRecording sound
            BeepRecording.start(); // "start to recording" sound
            try {
                // The extra 100 ms keeps the beep out of the recording.
                Thread.sleep(BeepRecording.getDuration() + 100);

            } catch (Exception e) {
            }

            /////////////////////////////////////////////////////////////RECORD Voice
            aRecorder = new AudioRecord( //No protections for overrun
                    MediaRecorder.AudioSource.MIC, SAMPLERATE,
                    CHANNELS, AUDIO_FORMAT, bufferSize);
            aRecorder.startRecording();

            isRecording = true;
            //각 layout에 따른 녹음시간 제한 설정
            j = 0;

            while (isRecording) {
                //Turn on .isRecording=true BEFORE here
                //When you press Recording button in activity_main
                //If this value is FALSE, Thread 'isRecording' node orget out of here.

                //Reading Begins
                ReadByte = aRecorder.read(buffer, 0, bufferSize);

                // The recorder was not properly initialized; nothing to write
                if(AudioRecord.ERROR_INVALID_OPERATION != ReadByte){
                    try {
                        Fout.write(buffer, 0, ReadByte);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                iPow = 0;
                for (int i = 0; i < bufferSize; i += 2) { // bufferSize==the length to be recorded at a time
                    double sample = (short) ((buffer[i + 1] << 8) | (buffer[i] & 0xFF)); // 16-bit little-endian
                    iPow += sample * sample;
                }

                // Mean square per sample, so the value does not grow with the buffer size.
                iPow /= bufferSize / 2; // Divide by the number of samples to make it be buffer-size independent

                // Exponential average with weights 0.9 and 0.1: a running 1000 followed by a
                // silent frame gives 900, so the voice fades over several frames, not one.
                mPow = mPow*0.9+iPow*0.1; // add some exponential averaging

                if(isTestMode){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            textView1.setText("Power : "
                                            + String.format("N %.2f", NosFloor) + String.format(" S %.2f", SigFloor)
                                            + String.format(" Po %.3f", PowThreshold) + String.format(" iPo %.1f", mPow)
                            );
                            textView2.setText(
                                    "Param<UR/TR/DF> : " + String.format("%.3f", updateRatio) + "/"
                                            + String.format("%.1f", MinMaxTimeDiff)
                            );

                            textView3.setText(
                                    "Min / Max / Elapsed frame: "
                                            + Integer.toString(numFrameMin) + "/"
                                            + Integer.toString(numFrameMax) + ": "
                                            + Double.toString(j)
                            );
                        }
                    });
                }
                // Stop once the minimum length is reached and the voice has faded or the maximum length is reached
                if (j > numFrameMin && (mPow < PowThreshold || j >= numFrameMax)) {
                    isRecording = false;
                    break;
                }

                j += 1; //This is an event count number. Borrowing it from Timer;
            }
            ElapsedTimeSec = j*FramePerSec;

            //Do not remove this !!!!
            //Do not remove this !!!!
            //Do not remove this !!!!
            //Do not remove this !!!!
            try {
                // The file must be closed before the same path is reopened for reading below.
                Fout.close(); // Don't forget to close the FILE
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs before the repost below, so removing callbacks here does not cancel the next
            // automatic round.
            stopRecording();
            //Do not remove this !!!!
            //Do not remove this !!!!
            //Do not remove this !!!!
            //Do not remove this !!!!

            //STOP RECORDING, Next is PLAYBACK, which was RECORDED Voice ;
            BeepPlayback.start();
            try {
                Thread.sleep(BeepPlayback.getDuration() + 100);
                if (Fin != null) Fin.close(); // Closes the stream onCreate opened; a closed one stays closed.
                Fin = new FileInputStream(mFileName);
                DisTemp = new DataInputStream(Fin);

            } catch (Exception e) {
                Log.d(LOG_TAG, "# # # Fin Failed in Runnable()"); //# sign makes logcat easier to track
            }
            //Hint #5: I guess the best scenario is to make all the preceding activity ready by the time PlayingSound occurs

            //Play MY OWN Voice the speaker has spoken , by DisTemp
            startPlaying(DisTemp);

            //Word Toplay
            //Clear tvWORD Text, so it does not exist while only recording
            runOnUiThread(RunnableClearTvWord);

            // Repeats only in automatic mode while the button is still in the stop state, with a
            // 100 ms gap between rounds.
            if ((!isOneTimeOn) && (READYFLAG == READY4STOP)) {
                //When: 'One Time' is off, 'Automatic' DO work.
                Log.d(LOG_TAG, " # # #READYFLAG " + Integer.toString(READYFLAG));
                mHandler.postDelayed(this, 100);
            } else {
                //When: 'OneTime' is ON, 'Automatic' is OFF
                //When: 'OneTime' is OFF, 'Automatic' is OFF
                READYFLAG = READY4REC;
                isRecording = false;
                mHandler.removeCallbacks(RunnableRecording);
                runOnUiThread(RunnableFlipCircButtonImage);
            }
        }//END of 'RUN()'
    };
    //////////////////////////////////////////////////////////////////////RunnableRecording END
    private void startPlaying(DataInputStream disData) {
        AT = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE, CHANNELS, AUDIO_FORMAT,
                bufferSize, AudioTrack.MODE_STREAM);
        int i;
        byte[] temp = new byte[bufferSize];
        int j = 0;
        // Holds at most NUMFRAMELIMIT frames, so a played stream can hold no more frames than
        // that.
        double[] PowFrame = new double[NUMFRAMELIMIT];
        double data;

        try {
            AT.play();
            while (true) {
                i = disData.read(temp, 0, temp.length);
                if (i <= -1) {
                    break;
                }
                AT.write(temp, 0, i);

                PowFrame[j] = 0;

                for (int k = 0; k + 1 < i; k += 2) { // only the i bytes just read, as 16-bit samples
                    data = (short) ((temp[k + 1] << 8) | (temp[k] & 0xFF));
                    PowFrame[j] += data * data;
                }
                PowFrame[j] /= i / 2.0;
                j += 1;
            }

            AT.stop();
            AT.release();

            // The teacher clip only sets the recording window; only the learner's own playback
            // feeds the noise and signal statistics.
            if (isTeacher) {
                double ElapsedTimeSec = SecPerFrame * j; // Measure elapsed time, DUE to AUTOMATICRECORN~
                // Recording window is the teacher clip plus 0.3 s. At 5 frames per second, a
                // 10-frame clip gives a minimum of 11 frames, and a difference of 4 frames gives a
                // maximum of 15.
                numFrameMin = (int)(0.3*FramePerSec)+ j;
                numFrameMax = numFrameMin + MinMaxFrameDiff;

                Log.d(LOG_TAG, "MaxTime, Progress " + Double.toString(ElapsedTimeSec));

            } else {
                //Frame Range
                int NFrameEff = (int) ( 0.66 * numFrameMin + 0.34*j); //MUST add as a parameter: 0.66,0.34
                updatePowStatistic(PowFrame, NFrameEff);
                // The stop threshold is the running noise floor plus the signal floor.
                PowThreshold = NosFloor + SigFloor;
            }

            disData.close();
        } catch(FileNotFoundException e){
            e.printStackTrace();
        } catch(IOException e){
            e.printStackTrace();
        }

        Log.d(LOG_TAG, "===End of Playing() Completed ---");
    }
    /**
     * Smooths per-frame power over nFrame frames, then blends the current noise and signal floors
     * into the running ones. nFrame must be at least 2 and no more than the frames filled, because
     * indexes 0, 1, nFrame-2 and nFrame-1 are read.
     */
    private void updatePowStatistic(double[] PowFrame, int nFrame){

        //Declare & Clear PowVec
        double[] PowVec = new double[nFrame];
        Stat StatPowVec = new Stat(PowVec);
        double NosFloorNow, SigFloorNow;

        //Smoothing PowFrame, return sincePowVec at position n will act as a wight at n+-1
        PowVec[0] = 0.5*PowFrame[0]+0.5*PowFrame[1];
        PowVec[nFrame-1] = 0.5*PowFrame[nFrame-1]+0.5*PowFrame[nFrame-2];
        for(int i=1;i<nFrame-1;i++){
            //nFrame equals to numFrameRead, which is the current count of frame read
            PowVec[i] = 0.3*PowFrame[i-1]+0.4*PowFrame[i]+0.3*PowFrame[i+1];
        }

        NosFloorNow = StatPowVec.getMeanOfMins();
        // The signal floor is 20% of the gap between mean power and the noise floor.
        SigFloorNow = 0.2*(StatPowVec.getMean() - NosFloorNow); //Magic number, change it to params

        if(iPowUpdate<20){ //Do this for the first 20 updates
            // Ratio is 0.9 at update 0, about 0.458 at update 3 and about 0.201 at update 19, then
            // stays there, so early recordings move the floors fast and later ones slowly.
            updateRatio = 0.2+0.7*Math.exp(-1.0*iPowUpdate/3.0); // exponentially decaying update ratio
            iPowUpdate+= 1;
        }

        // Exponential blend: with ratio 0.5, a running floor of 100 and a current value of 300,
        // the new floor is 200.
        NosFloor = updateRatio * NosFloorNow + (1 - updateRatio) * NosFloor;
        SigFloor = updateRatio * SigFloorNow + (1 - updateRatio) * SigFloor;

        Log.d(LOG_TAG,
                "[R " + String.format("%.1f", updateRatio)
                        + "/Now " + String.format("%.1f", NosFloorNow)
                        + "/Future : " + String.format("%.1f", NosFloor));
    }

    /**
     * Returns the previous id until it has been played NumWordsRepeat times, then a random one. A
     * stale id beyond the current list forces a new draw. For BLANK it returns the old id.
     */
    public int drawOneFileId() {
        int iFidNew = 0;

        boolean isDrawNewNumber = false;

        if (NumWordsRepeat > 1) {
            if (iNumWordsRepeat < NumWordsRepeat) {
                iFidNew = iFidOld;
                iNumWordsRepeat += 1;
            } else {
                iNumWordsRepeat = 1;
                isDrawNewNumber = true;//Pick a new number
            }

            // The & operator evaluates both sides, so both name arrays must be non-null whenever
            // NumWordsRepeat is above 1, whatever the play kind.
            if ((iPlayKind == WORD) & (iFidNew >= assetFileNamesWord.length)) {
                //Number adjustment for reassure: in case List of string array is decreased
                // Make random number again if iFidOld>Length
                isDrawNewNumber = true;
            } else if ((iPlayKind == SENTENCE) & (iFidNew >= assetFileNamesSentence.length)) {
                isDrawNewNumber = true;

            }

        } else {//When: NumWordsRepeat <=1, in this case the number of words repetition does not work
            isDrawNewNumber = true;
        }

        if (isDrawNewNumber) {
            Random RD = new Random();
            if (iPlayKind == WORD) { //Might be used as special values for other activity, try switch or using enum
                // An empty asset directory makes nextInt throw, so each listed directory needs at
                // least one file.
                iFidNew = RD.nextInt(assetFileNamesWord.length); // Generates a random numberfrom {0..#Words-1}
            } else if (iPlayKind == SENTENCE) {
                iFidNew = RD.nextInt(assetFileNamesSentence.length);
            } else {
                Log.d(LOG_TAG, " # # # ### # iPlayKind was not specified");
                iFidNew = iFidOld;
            }
        }//End of if (isDrawNewNumber)

        iFidOld = iFidNew;
        return iFidNew;
    }
    /**
     * At 5 frames per second, 2.0 s gives a minimum of 10 frames, and the maximum adds
     * MinMaxFrameDiff.
     */
    private void setMinTime(double dSec) {

        MinTimeSec = dSec;
        numFrameMin = (int)(FramePerSec * MinTimeSec);
        numFrameMax = numFrameMin + MinMaxFrameDiff;
    }
    private void PlayOneFile(int iFid){
        // Files, Recordings Must be read from here
        try{

            if (iPlayKind == WORD) {
                // Directory names must match those listed in onCreate, including the Lecture
                // directory used in test mode.
                DisAudio = new DataInputStream(AsM.open("Pcm16bit22050FsWord/" + assetFileNamesWord[iFid]));
            } else if(iPlayKind == SENTENCE){
                if(isTestMode){
                    DisAudio = new DataInputStream(AsM.open("Pcm16bit22050FsLecture/" + assetFileNamesSentence[iFid]));
                }else{
                    DisAudio = new DataInputStream((AsM.open("Pcm16bit22050FsSentence/"+ assetFileNamesSentence[iFid])));
                }
            }

            startPlaying(DisAudio);//to see data length
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRecording() {
        mHandler.removeCallbacks(RunnableRecording);

        if(aRecorder!=null) {
            aRecorder.stop();
            aRecorder.release();
            aRecorder = null;
        }
    }
    /**
     * The text must already be Spannable or the cast throws. Each URL span is replaced over the
     * same range with one built from its URL.
     */
    private void stripUnderlines(TextView textView) {
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    private void showControllerInNotification(){

        //Main Activity Call
        Intent mIntent = new Intent(this, MainActivity.class);
        mIntent.setAction(Intent.ACTION_MAIN);
        mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this,0, mIntent,0);

        //Finish Activity Call From Notification
        Intent mFinishIntent = new Intent(this, MainActivity.class);
        mFinishIntent.putExtra("FromNotification", true);
        PendingIntent.getActivity(this, 0, mFinishIntent, 0);

        //Build Controller
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText("BACK button to quit")
                        .setSmallIcon(R.drawable.icon_iheo)
                        .setContentIntent(pIntent)
                        .setAutoCancel(false);

        notificationManager.notify(NOTIFICATION_EX, mBuilder.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // UI Initial Setting
        showControllerInNotification();

        // Temporary recording file path
        mFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getAbsolutePath()+"/temp.pcm";

        // File stream
        try{
            // The input stream is opened before the output stream truncates the file.
            Fin = new FileInputStream(mFileName);
            Fout = new FileOutputStream(mFileName);
        }catch(Exception e){
            e.printStackTrace();
        }
        DisTemp = new DataInputStream(Fin);

        // Activity_layout Initial Setting
        textView1 = findViewById(R.id.textView1);
        textView2 = findViewById(R.id.textView2);
        textView3 = findViewById(R.id.textView3);
        textView4 = findViewById(R.id.textView4);

        stripUnderlines(textView4);

        textViewNosFloor = findViewById(R.id.tvnosfloor);

        //Test-mode On-OFF
        if(isTestMode==false){
            textView1.setVisibility(View.INVISIBLE);
            textView2.setVisibility(View.INVISIBLE);
            textView3.setVisibility(View.INVISIBLE);
            textViewNosFloor.setVisibility(View.INVISIBLE);
        }
        tvWordRepeat = findViewById(R.id.tvrepeatword);
        tvMinTime = findViewById(R.id.tvmintime);

        tvWORD = findViewById(R.id.tvWORD);
        tvWORD.setText("");
        tvWORD.setGravity(Gravity.CENTER);

        // Handler Initial Setting
        readThread.start();
        mHandler = new Handler(readThread.getLooper());
        CircButton = findViewById(R.id.view);
        CircButton.setColor(getResources().getColor(R.color.primary_dark_material_dark));

        CircButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //READYFLAG is business to guffer reentering
                if (READYFLAG == READY4REC) {
                    READYFLAG = READY4STOP;
                    mHandler.post(RunnableRecording);
                    //Change the Image
                    CircButton.setImageResource(android.R.drawable.ic_media_pause);
                } else {
                    READYFLAG = READY4REC;
                    isRecording = false;
                    mHandler.removeCallbacks(RunnableRecording);
                    if (iPlayKind==BLANK){
                        CircButton.setImageResource(R.drawable.record);
                    }else {
                        CircButton.setImageResource(android.R.drawable.ic_media_play);
                    }
                }
            }
        });

        // At first Play Mode is WORD
        iPlayKind = WORD;

        checkbox_repeat = findViewById(R.id.checkbox1);
        checkbox_repeat.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // Automatic repeat
                    isOneTimeOn = false;
                } else // One time only
                    isOneTimeOn = true;
            }
        });

        /////////////////////////////////////////////////////////
        //    Create asset info (real items from assest)
        AsM = getAssets();
        try{
            assetFileNamesWord = AsM.list("Pcm16bit22050FsWord");
            if(isTestMode){
                assetFileNamesSentence = AsM.list("Pcm16bit22050FsLecture");
            }else{
                assetFileNamesSentence = AsM.list("Pcm16bit22050FsSentence");
            }
        }catch(IOException e){
            Log.d(LOG_TAG, "Asm.List() was not functioned");
        }

        //Random Draw Initial number between 0~ (sentence size)
        Random RD = new Random();
        // Needs the sentence list loaded and non-empty; if AsM.list failed above, the array is
        // still null here.
        iFidOld = RD.nextInt(assetFileNamesSentence.length);

        tvWordRepeat.setText("Repetitions");

        //////////////////////// Number Picker//////////////////////
        nPicker = findViewById(R.id.numberPicker);
        nPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); // Block blinking cursor
        // Repetitions range from 1 to 7.
        nPicker.setMaxValue(7);
        nPicker.setMinValue(1);
        nPicker.setWrapSelectorWheel(false);

        nPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                NumWordsRepeat = newVal;
            }

        });

        nPicker2 = findViewById(R.id.numberPicker2);
        nPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Make a number arrays up to 20 sec

        for(int i =0; i<secValues.length; i++){
            // Index i shows 1.0 + 0.5*i, so index 2 is "2.0"; the listener parses the text back
            // into seconds.
            secValues[i] = Double.toString(1.0+0.5*i);
        }
        nPicker2.setMaxValue(secValues.length-1);
        nPicker2.setMinValue(0);
        nPicker2.setDisplayedValues(secValues);
        nPicker2.setWrapSelectorWheel(false);

        nPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker,int oldVal, int newVal) {
                setMinTime(Double.parseDouble(secValues[newVal]));
            }
        });


        BeepRecording = MediaPlayer.create(this, R.raw.beep_2);
        BeepPlayback = MediaPlayer.create(this, R.raw.beep_1);

        //////////////////////////////////////////// EXIT Code by NotifiCation
        if (null!=getIntent()&&
                getIntent().getBooleanExtra("FromNotification",false)) {
            // An intent with FromNotification set to true closes the activity right after
            // creation.
            onDestroy();
            finish();
            if (isFinishing()) {
                Log.d(LOG_TAG, "Is Destroyed TRUE");
            }

        }
    }

    //radiogroup event
    public void radioButtonTapped(View v){

        switch (v.getId()){
            case R.id.radioBlank:
                isTeacher = false;
                iPlayKind = BLANK;
                MinMaxTimeDiff = 7;
                MinTimeSec = 3;
                // (3 - 1) * 2 = 4 selects the "3.0" entry.
                nPicker2.setValue((int)(MinTimeSec-1)*2);
                break;

            case R.id.radioWord:
                iPlayKind = WORD;
                MinMaxTimeDiff = 0.7;
                break;

            case R.id.radioSentence:
                iPlayKind = SENTENCE;
                MinMaxTimeDiff = 1;
                break;
        }

        //Init All Statistic Values and Repeat Manager
        MinMaxFrameDiff = (int) (MinMaxTimeDiff * FramePerSec);
        setMinTime(MinTimeSec);
        iPowUpdate = 0;
        PowThreshold = POWTHRINIT;
        // Setting the counter to NumWordsRepeat makes drawOneFileId pick a new id. Resetting it to
        // 0 afterwards means, with 3 repetitions, the new id is reused at counts 0, 1 and 2, so it
        // plays three times before the next draw.
        iNumWordsRepeat = NumWordsRepeat;
        iFidOld = drawOneFileId(); // Pick New iFid
        iNumWordsRepeat = 0;

        //Be Sure to stop the current THREAD
        READYFLAG = READY4REC;
        isRecording = false;
        mHandler.removeCallbacks(RunnableRecording);
        runOnUiThread(RunnableFlipCircButtonImage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_help) {
            openActionHelp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openActionHelp(){
        //Pop up how to use this app
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("How to use");
        alertDialog.setMessage(
                "Please use a headset for better recording and playback.\n" +
                        "When you hear double beeps, say something. Then your voice will be heard after a single beep.\n" +
                        "Press BACK button to terminate this app.");
        alertDialog.setNeutralButton("GOT IT", null);
        alertDialog.show();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // Removes the notification posted under NOTIFICATION_EX.
        notificationManager.cancelAll();
        // Stops a running recording as the button's second press does; the round then releases the mic.
        READYFLAG = READY4REC;
        isRecording = false;
        try{
            // Quitting the looper drops any round still queued.
            readThread.quit();
            mHandler.removeCallbacks(RunnableRecording);
            Log.d(LOG_TAG, " ## ## ## Successfully finished!!");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
