/*
 * Background service that drives the connected light from start intents, either opening or closing
 * it directly or running a microphone loop that opens it when sound passes a threshold and closes
 * it later. Each light action sends its first command at once through BleHelper and queues the
 * next one. The ResultCallback sends one queued command whenever the device answers with a
 * five-byte reply ending in zero. The Plan from the latest intent supplies the glow, pulse and
 * sound values, and the plan id is broadcast on open and close and kept in the config preferences.
 */
package com.example.light.ble;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;

import com.example.light.domain.Plan;
import com.example.light.util.LogUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BleService extends Service{
    private static final String TAG=BleService.class.getSimpleName();
    private static final int SAMPLE_RATE_IN_HZ=44100;
    /**
     * Minimum recorder buffer size for this rate and format, used both to build the recorder and
     * as the read length.
     */
    private static final int BUFFER_SIZE=AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,AudioFormat.CHANNEL_IN_DEFAULT,AudioFormat.ENCODING_PCM_16BIT);

    public static final int ACTION_OPEN_LIGHT=0,ACTION_CLOSE_LIGHT=1,ACTION_START_RECORD=2,ACTION_STOP_RECORD=3;
    private SharedPreferences mSetting;
    private AudioRecord mAudioRecord;
    /**
     * volatile because the detect thread reads it while onStartCommand and onDestroy write it.
     */
    private volatile boolean mTaskRun;
    private VoiceDetectTask detectTask;
    private int actionType;
    private Plan p;
    /**
     * A concurrent queue, because the GATT callback thread polls it while other threads clear and
     * fill it.
     */
    private Queue<byte[]> commands=new ConcurrentLinkedQueue<byte[]>();
    private BleHelper bleHelper;
    private byte[] mLock=new byte[0];

    private final BleHelper.ResultCallback callback=new BleHelper.ResultCallback() {
        @Override
        public void onResult(byte[] b) {
            int len=b==null?0:b.length;
            // Only a 5-byte reply whose last byte is zero moves the queue on by one command; other
            // replies leave it waiting.
            if(len==5&&b[4]==(byte) 0x00){//发送一个命令完成
                if(commands.size()>0){
                    byte[] cmd=commands.poll();
                    bleHelper.sendData(cmd);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    /**
     * stopSelf only requests shutdown, so the recorder and preferences are still set up below and
     * start commands may still arrive.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        bleHelper=BleHelper.getInstance(this,callback);
        int state=bleHelper.getBleState();
        LogUtil.showMsg(TAG+" onCreate state:"+state);
        if(state!=BleHelper.STATE_CONNECTED){
            stopSelf();
        }

        mAudioRecord=new AudioRecord(MediaRecorder.AudioSource.MIC,SAMPLE_RATE_IN_HZ,AudioFormat.CHANNEL_IN_DEFAULT,AudioFormat.ENCODING_PCM_16BIT,BUFFER_SIZE);
        if(mAudioRecord.getState()!=AudioRecord.STATE_INITIALIZED){
            LogUtil.showMsg(TAG+" mAudioRecord init fail.");
        }

        mSetting=this.getSharedPreferences("config",Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        // -2 marks a null intent and -1 a missing extra; neither matches an action, so such a
        // start is only logged.
        actionType=(intent==null?-2:intent.getIntExtra("actionType",-1));
        int sound=-1;
        if(actionType==ACTION_OPEN_LIGHT){
            p=intent.getParcelableExtra("plan");
            openLight();
        }else if(actionType==ACTION_CLOSE_LIGHT){
            p=intent.getParcelableExtra("plan");
            closeLight();
        }else if(actionType==ACTION_START_RECORD&&mAudioRecord.getState()==AudioRecord.STATE_INITIALIZED){
            // Reached only when the recorder initialized; otherwise a record request is ignored.
            p=intent.getParcelableExtra("plan");
            mTaskRun=true;
            detectTask=new VoiceDetectTask();
            detectTask.start();
        }else if(actionType==ACTION_STOP_RECORD){
            // Clearing the flag ends the loop after its current read and pause; the thread is not
            // joined here.
            mTaskRun=false;
            detectTask=null;
        }
        LogUtil.showMsg(TAG+" onStartCommand actionType:"+actionType+",sound:"+sound);
        return super.onStartCommand(intent,START_FLAG_RETRY,startId);
    }

    private void openLight(){
        // Pulse 0 selects the steady sequence; any other value sends the pulsing one with 9 -
        // pulse in the last byte, so pulse 3 gives 6. Clearing the queue drops commands left from
        // an earlier action before the second command is queued for the device's reply.
        if(p.pulse==0){
            //{0, 2, 9, 7}
            byte[] cmd=new byte[4];
            cmd[1]=0x02;
            cmd[2]=0x09;
            cmd[3]=0x07;
            bleHelper.sendData(cmd);
            commands.clear();
            //{0, 5, 5, 94, glow}
            cmd=new byte[5];
            cmd[1]=0x05;
            cmd[2]=0x05;
            cmd[3]=(byte) 0x5e;
            cmd[4]=(byte) p.glow;
            commands.offer(cmd);
        }else{
            //{0, 2, 9, 8}
            byte[] cmd=new byte[4];
            cmd[1]=0x02;
            cmd[2]=0x09;
            cmd[3]=0x08;
            bleHelper.sendData(cmd);
            commands.clear();
            //{0, 5, 5, 31, glow, 0, 9-pulse}
            cmd=new byte[7];
            cmd[1]=0x05;
            cmd[2]=0x05;
            cmd[3]=0x1f;
            cmd[4]=(byte) p.glow;
            cmd[6]=(byte) (9-p.pulse);
            commands.offer(cmd);
        }
    }

    private void closeLight(){
        //{0, 3, 5, 94, 0}
        byte[] cmd=new byte[5];
        // The first command goes out now and the second waits in the queue until the device
        // acknowledges.
        cmd[1]=0x03;
        cmd[2]=0x05;
        cmd[3]=(byte) 0x5e;
        bleHelper.sendData(cmd);

        //{0, 2, 9, 7}
        cmd=new byte[4];
        cmd[1]=0x02;
        cmd[2]=0x09;
        cmd[3]=0x07;
        commands.clear();
        commands.offer(cmd);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        bleHelper.disconnect();
        // The detect thread reads the recorder, so it ends before the recorder is released.
        mTaskRun=false;
        if(detectTask!=null){
            try{
                detectTask.join();
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
        if(mAudioRecord!=null){
            mAudioRecord.release();
            mAudioRecord=null;
        }
        LogUtil.showMsg(TAG+" onDestroy------------------");
    }

    /**
     * Reads the microphone in a loop, opens the light on loud input and closes it after a long
     * count.
     */
    private class VoiceDetectTask extends Thread{
        private int count=-1;

        @Override
        public void run(){
            mAudioRecord.startRecording();
            short[] buffer=new short[BUFFER_SIZE];
            long v;
            double volume;
            int r;
            while(mTaskRun){
                //读取录音数据并计算分贝值
                r=mAudioRecord.read(buffer,0,BUFFER_SIZE);
                v=0;
                for(int i=0;i<r;i++){
                    v+=buffer[i]*buffer[i];
                }
                // Mean square of the samples in decibels: if every sample read is 100, v/r is
                // 10000 and volume is 40.
                volume=10*Math.log10(v/(double) r);
                // Every loud read resends the open commands, broadcasts again and rewrites the
                // preference.
                if(volume>=p.sound){//大于阈值时，打开台灯
                    LogUtil.showMsg(TAG+" volume:"+volume);
                    openLight();
                    count++;
                    //发送广播
                    Intent intent=new Intent("com.example.light.SOUND_OPEN");
                    intent.putExtra("planId",p.id);
                    sendBroadcast(intent);

                    mSetting.edit().putInt("curUsedPlanId",p.id).commit();
                }

                synchronized(mLock){
                    try{
                        // Nothing in this class notifies mLock, so this acts as a pause of up to
                        // 100 ms per loop.
                        mLock.wait(100);
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }

                // count goes from -1 to 0 at the first loud read, then rises by one per loop and
                // by one more per later loud read; at 3000 the light closes, at least about 300 s
                // after the first loud read, and the counter returns to -1.
                if(count>=0){
                    count++;
                    if(count>=3000){
                        closeLight();
                        count=-1;
                        Intent intent=new Intent("com.example.light.SOUND_CLOSE");
                        intent.putExtra("planId",p.id);
                        sendBroadcast(intent);
                        mSetting.edit().remove("curUsedPlanId").commit();
                    }
                }
            }
            // Recording stops on this thread once the flag clears; onDestroy joins the thread
            // before releasing the recorder.
            mAudioRecord.stop();
        }
    }
}
