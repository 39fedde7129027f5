/*
 * Receives voice packets from other threads, decodes them per sender into 16 kHz mono PCM, and
 * plays their mix through an AudioTrack on one worker thread. offer() appends packets to a fixed
 * ring under the object lock. run() drains that ring, and receive() decodes each packet into the
 * matching Speaker's PCM ring while adjusting that sender's jitter-based start delay. mixFrame()
 * then takes one 320-sample frame from every ready speaker, conceals short gaps and scales the
 * sum. The worker paces writes at 20 ms per frame, calls play() only after two frames are queued,
 * and pauses the track after silence.
 */
package com.telvitro.client;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;

public final class VexVoiceEngine implements Runnable {
    static final int RATE = 16000;
    /**
     * 320 samples at 16000 Hz is 20 ms, which matches the 20 ms write pacing in run().
     */
    static final int FRAME = 320;
    /**
     * Capacity of each speaker's PCM ring; MAX_PCM (640 ms) caps the buffered amount below this,
     * so writes never overrun unread samples.
     */
    static final int RING = 12800;
    static final int SPEAKERS = 8;
    /**
     * Bounds of the per-speaker start delay; targets are rounded to multiples of 20 ms inside this
     * range.
     */
    static final int MIN_DELAY_MS = 160;
    static final int MAX_DELAY_MS = 320;
    static final int QUEUE = 256;
    /**
     * Frames a speaker may be concealed in a row before it stops and must buffer again.
     */
    static final int PLC_FRAMES = 3;
    static final int MAX_PCM = 10240;
    /**
     * An empty speaker not heard from for longer than this may be reassigned to a new sender.
     */
    static final int IDLE_MS = 800;
    /**
     * Step-index adjustment keyed by the low three bits of each 4-bit code: small codes shrink the
     * step, large ones grow it.
     */
    private static final int[] INDEX =
        {-1, -1, -1, -1, 2, 4, 6, 8};
    /**
     * Step sizes for indexes 0 to 88, which is why decode clamps the index to that range.
     */
    private static final int[] STEP = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31,
        34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143,
        157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658,
        724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
        2499, 2749, 3024, 3326, 3659, 4025, 4428, 4871, 5358, 5894, 6484, 7132,
        7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
        20350, 22385, 24623, 27086, 29794, 32767
    };

    /**
     * Packet queue stored as parallel arrays: slot head holds the oldest packet and count entries
     * follow it modulo QUEUE, all guarded by the object lock.
     */
    private final byte[][] packets=new byte[QUEUE][];
    private final int[] lengths=new int[QUEUE];
    private final int[] suffixes=new int[QUEUE];
    private final long[] prefixes=new long[QUEUE];
    private final long[] arrivals=new long[QUEUE];
    private final Speaker[] speakers=new Speaker[SPEAKERS];
    /**
     * A body of at most 512 bytes decodes to at most 1024 samples, so this scratch buffer always
     * fits.
     */
    private final short[] decoded=new short[1024];
    private final short[] output=new short[FRAME];
    /**
     * Sums in int so up to eight speakers cannot wrap before gain and clamping are applied.
     */
    private final int[] mix=new int[FRAME];
    private int head;
    private int count;
    /**
     * Frames written to a paused track; play() is called once this reaches two.
     */
    private int primed;
    private volatile boolean stopped;
    private volatile boolean resetRequested;
    private boolean playing;
    /**
     * Elapsed-realtime millisecond at which the next frame is due while playing.
     */
    private long nextWrite;
    private double mixGain=1.0;
    private long received;
    private long dropped;
    private long trimmedSamples;
    private long concealFrames;
    private long rebufferEvents;
    private long lastReport;
    private int peak;
    private volatile float voiceVolume=1.0f;
    private AudioTrack track;
    private Method underrunMethod;

    /**
     * Per-sender state keyed by (prefix, suffix): decoder predictor and step index, a PCM ring
     * described by read and size, a jitter estimate in fixed point with 8 fractional bits, and
     * playback flags.
     */
    private static final class Speaker {
        boolean used;
        long prefix;
        int suffix;
        /**
         * Arrival time of the previous packet, or -1 before the first.
         */
        long last=-1;
        long waitingSince=-1;
        int jitterQ8;
        int targetMs=MIN_DELAY_MS;
        int previousMs=20;
        int predictor;
        int index;
        int read;
        int size;
        /**
         * Last value sent for this speaker, used to crossfade the start of the next frame.
         */
        int lastSample;
        int concealed;
        boolean started;
        boolean haveFrame;
        boolean recovering;
        final short[] pcm=new short[RING];
        /**
         * Copy of the last played frame, replayed with fading gain during concealment.
         */
        final short[] history=new short[FRAME];
    }

    public VexVoiceEngine(){
        this(true);
    }

    /**
     * With start false no worker is created, so receive and mixFrame can be driven directly.
     */
    VexVoiceEngine(boolean start){
        for(int i=0;i<speakers.length;i++)speakers[i]=new Speaker();
        if(start){
            Thread t=new Thread(this,"VexVoiceRx");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Lengths outside 1..512 are ignored; when the queue is full the oldest packet is evicted and
     * counted as dropped. The body array is kept by reference until the worker takes it.
     */
    public synchronized void offer(byte[] body,int len,long prefix,int suffix){
        if(stopped||body==null||len<1||len>512||len>body.length)return;
        received++;
        if(count==QUEUE){
            packets[head]=null;
            head=(head+1)%QUEUE;
            count--;
            dropped++;
        }
        // For example, head 250 and count 10 give slot 4.
        int slot=(head+count)%QUEUE;
        packets[slot]=body;
        lengths[slot]=len;
        prefixes[slot]=prefix;
        suffixes[slot]=suffix;
        arrivals[slot]=SystemClock.elapsedRealtime();
        count++;
        if(count>peak)peak=count;
        notifyAll();
    }

    /**
     * Only the queue is cleared here; speaker state is cleared by the worker when it sees
     * resetRequested.
     */
    public synchronized void reset(){
        for(int i=0;i<QUEUE;i++)packets[i]=null;
        count=0;
        resetRequested=true;
        notifyAll();
    }

    public synchronized void close(){
        stopped=true;
        for(int i=0;i<QUEUE;i++)packets[i]=null;
        count=0;
        notifyAll();
    }

    /**
     * Returns the speaker already matching the key. Otherwise it picks an unused slot, or failing
     * that the least recently heard used speaker that is empty and idle past IDLE_MS, and resets
     * it. Returns null, counting a drop, when none qualifies.
     */
    private Speaker speaker(long prefix,int suffix,long now){
        Speaker free=null;
        for(Speaker s:speakers){
            if(s.used&&s.prefix==prefix&&s.suffix==suffix)return s;
            if(!s.used){
                if(free==null||free.used)free=s;
            }else if(s.size==0&&now-s.last>IDLE_MS&&
                (free==null||free.used&&s.last<free.last)){
                free=s;
            }
        }
        if(free==null){
            // dropped is shared with offer() and report(), so it is updated under the lock.
            synchronized(this){
                dropped++;
            }
            return null;
        }
        free.used=true;
        free.prefix=prefix;
        free.suffix=suffix;
        free.last=-1;
        free.waitingSince=-1;
        free.lastSample=0;
        free.jitterQ8=0;
        free.concealed=0;
        free.size=0;
        free.read=0;
        free.index=0;
        free.predictor=0;
        free.previousMs=20;
        free.targetMs=MIN_DELAY_MS;
        free.haveFrame=false;
        free.recovering=false;
        free.started=false;
        return free;
    }

    /**
     * Each byte yields two samples, low nibble first. Each code adds a scaled step to the
     * predictor, negated when bit 3 is set, clamps it to 16 bits, and moves the step index by
     * INDEX. Bodies of 163 bytes or more start with a 3-byte header: a little-endian signed
     * predictor and a step index, and an index above 88 returns 0. state carries predictor and
     * index in and out, so a 160-byte body gives 320 samples and a 163-byte one also gives 320.
     */
    static int decode(byte[] body,int len,int[] state,short[] out){
        int p=state[0];
        int index=state[1];
        int count=0;
        int i=0;
        if(len>=163){
            p=(short)((body[0]&255)|((body[1]&255)<<8));
            index=body[2]&255;
            if(index>88)return 0;
            i=3;
        }
        while(i<len){
            int v=body[i++]&255;
            for(int k=0;k<2;k++){
                int n=(v>>(k*4))&15;
                int step=STEP[index];
                // Builds the difference from shifted steps, e.g. step 16 and code 5 give 2+4+16 =
                // 22.
                int diff=step>>3;
                if((n&1)!=0)diff+=step>>2;
                if((n&2)!=0)diff+=step>>1;
                if((n&4)!=0)diff+=step;
                if((n&8)!=0)diff=-diff;
                p=Math.max(-32768,Math.min(32767,p+diff));
                index=Math.max(0,Math.min(88,index+INDEX[n&7]));
                out[count++]=(short)p;
            }
        }
        state[0]=p;
        state[1]=index;
        return count;
    }

    /**
     * Loads the speaker's own predictor and index into decodeState, so each sender keeps
     * independent decoder state.
     */
    void receive(byte[] body,int len,long prefix,int suffix,long now,int[] decodeState){
        if(body==null||len<1||len>512||len>body.length)return;
        // A bad header is rejected before speaker() runs, so it cannot claim a slot.
        if(len>=163&&(body[2]&255)>88)return;
        Speaker s=speaker(prefix,suffix,now);
        if(s==null)return;
        decodeState[0]=s.predictor;
        decodeState[1]=s.index;
        int n=decode(body,len,decodeState,decoded);
        if(n==0)return;
        s.predictor=decodeState[0];
        s.index=decodeState[1];
        if(s.last>=0){
            long delta=now-s.last;
            // Jitter is how far the inter-arrival gap differs from the previous packet's duration,
            // averaged with weight 1/16. Example: jitterQ8 0 and jitter 40 give 640, target 80+4*2
            // = 88, rounded up to 100, then raised to 160.
            if(delta>=0&&delta<500){
                int jitter=(int)Math.abs(delta-s.previousMs);
                s.jitterQ8+=(jitter*256-s.jitterQ8)/16;
                int target=80+4*(s.jitterQ8/256);
                target=((target+19)/20)*20;
                target=Math.max(MIN_DELAY_MS,Math.min(MAX_DELAY_MS,target));
                // A gap over 60 ms once playback has started raises the target to cover the stall,
                // e.g. jitter 100 gives 160.
                if(delta>60&&(s.started||s.concealed>=PLC_FRAMES)){
                    int stall=jitter+60;
                    stall=((stall+19)/20)*20;
                    target=Math.max(target,Math.min(MAX_DELAY_MS,stall));
                }
                if(target>s.targetMs)s.targetMs=target;
            }else if(delta>800&&s.size==0){
                s.haveFrame=false;
                s.recovering=false;
                s.started=false;
                s.concealed=0;
                s.jitterQ8=0;
                s.targetMs=Math.max(MIN_DELAY_MS,s.targetMs-20);
            }
        }
        // Starts the start-delay clock on the first packet buffered while stopped.
        if(!s.started&&s.size==0&&s.waitingSince<0)s.waitingSince=now;
        // Duration of this packet, e.g. 320 samples give 20 ms.
        s.previousMs=Math.max(1,(n*1000)/RATE);
        s.last=now;
        // Drops the oldest samples to hold the buffer at MAX_PCM, e.g. size 10000 plus 320 drops
        // 80, and marks a crossfade over the jump.
        int overflow=Math.max(0,s.size+n-MAX_PCM);
        if(overflow>0){
            s.read=(s.read+overflow)%RING;
            s.size-=overflow;
            trimmedSamples+=overflow;
            s.recovering=true;
        }
        for(int i=0;i<n;i++){
            s.pcm[(s.read+s.size)%RING]=decoded[i];
            s.size++;
        }
    }

    /**
     * A stopped speaker starts once targetMs has passed since its first buffered packet;
     * recovering makes the first frame fade in from lastSample.
     */
    private boolean ready(Speaker s,long now){
        if(s.started)return true;
        if(s.size==0)return false;
        if(now-s.waitingSince>=s.targetMs){
            s.started=true;
            s.concealed=0;
            s.recovering=true;
            s.waitingSince=-1;
            return true;
        }
        return false;
    }

    /**
     * True while any speaker has samples or still has concealment frames left.
     */
    boolean hasWork(long now){
        for(Speaker s:speakers){
            if(s.size>0||(s.started&&s.haveFrame&&s.concealed<PLC_FRAMES))return true;
        }
        return false;
    }

    /**
     * Fills output with one frame and returns how many speakers contributed.
     */
    int mixFrame(long now){
        for(int i=0;i<FRAME;i++)mix[i]=0;
        int active=0;
        for(Speaker s:speakers){
            if(!s.used||!ready(s,now))continue;
            if(s.size!=0){
                active++;
                int real=Math.min(FRAME,s.size);
                int previous=s.lastSample;
                for(int j=0;j<FRAME;j++){
                    int v=j<real?s.pcm[(s.read+j)%RING]:0;
                    // A short final chunk fades linearly from its last real sample toward zero,
                    // e.g. with real 200, j 260 gives half that sample.
                    if(j>=real&&real>0)
                        v=s.pcm[(s.read+real-1)%RING]*(FRAME-j)/(FRAME-real);
                    // Crossfades the first 64 samples from the previous frame's last value.
                    if(s.recovering&&j<64)
                        v=(previous*(64-j)+v*j)/64;
                    s.history[j]=(short)v;
                    mix[j]+=v;
                }
                s.lastSample=s.history[FRAME-1];
                s.haveFrame=true;
                s.recovering=false;
                s.concealed=0;
                s.read=(s.read+real)%RING;
                s.size-=real;
            }else if(s.haveFrame&&s.concealed<PLC_FRAMES){
                active++;
                concealFrames++;
                int gain=(PLC_FRAMES-s.concealed)*FRAME;
                for(int j=0;j<FRAME;j++){
                    int v=s.history[j]*(gain-j)/(PLC_FRAMES*FRAME);
                    if(j<64)v=(s.lastSample*(64-j)+v*j)/64;
                    mix[j]+=v;
                }
                gain-=FRAME;
                s.lastSample=s.history[FRAME-1]*gain/(PLC_FRAMES*FRAME);
                s.concealed++;
                s.recovering=true;
                // After the third concealed frame the speaker must wait its target delay again
                // before playing.
                if(s.concealed==PLC_FRAMES){
                    s.started=false;
                    s.waitingSince=-1;
                    rebufferEvents++;
                }
            }else{
                s.started=false;
                s.waitingSince=-1;
            }
        }
        // Gain 1/active is ramped across the frame, e.g. going from one to two speakers slides
        // from 1.0 to 0.5; clamping then keeps samples from wrapping.
        double target=active>0?1.0/active:1.0;
        double step=(target-mixGain)/FRAME;
        for(int j=0;j<FRAME;j++){
            mixGain+=step;
            int v=(int)(mix[j]*mixGain);
            output[j]=(short)Math.max(-32768,Math.min(32767,v));
        }
        mixGain=target;
        return active;
    }

    /**
     * The buffer is at least 16 frames (320 ms). getUnderrunCount is looked up reflectively, and
     * without it report() logs -1.
     */
    private void createTrack() throws Exception{
        int min=AudioTrack.getMinBufferSize(RATE,AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        if(min<=0)throw new IllegalStateException("Invalid audio buffer: "+min);
        track=new AudioTrack(AudioManager.STREAM_MUSIC,RATE,
            AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT,
            Math.max(min,FRAME*16),AudioTrack.MODE_STREAM);
        if(track.getState()!=AudioTrack.STATE_INITIALIZED)
            throw new IllegalStateException("AudioTrack init failed");
        float volume=voiceVolume;
        track.setStereoVolume(volume,volume);
        try{
            underrunMethod=AudioTrack.class.getMethod("getUnderrunCount");
        }catch(Exception ignored){}
    }

    /**
     * Flushing discards queued audio so the next start is primed afresh; pacing state is reset
     * with it.
     */
    private void pauseTrack(){
        if(track!=null&&(playing||primed>0)){
            track.pause();
            track.flush();
        }
        playing=false;
        primed=0;
        nextWrite=0;
    }

    /**
     * Logs at most every 10 s, showing the largest target among used speakers; counters shared
     * with offer() are read under the lock.
     */
    private void report(long now,int active){
        if(now-lastReport<10000)return;
        int target=MIN_DELAY_MS;
        for(Speaker s:speakers)if(s.used)target=Math.max(target,s.targetMs);
        int underruns=-1;
        try{
            if(underrunMethod!=null)
                underruns=(Integer)underrunMethod.invoke(track);
        }catch(Exception ignored){}
        long totalReceived;
        long totalDropped;
        int queuePeak;
        synchronized(this){
            totalReceived=received;
            totalDropped=dropped;
            queuePeak=peak;
        }
        Log.i("VexVoice","v3 rx="+totalReceived+
            " droppedPackets="+totalDropped+
            " trimmedSamples="+trimmedSamples+
            " concealFrames="+concealFrames+
            " rebufferEvents="+rebufferEvents+
            " targetMs="+target+
            " audioUnderruns="+underruns+
            " queuePeak="+queuePeak+
            " mixing="+active);
        lastReport=now;
    }

    public void run(){
        try{
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            int[] state=new int[2];
            long silenceSince=-1;
            while(!stopped){
                // Speaker state is cleared here on the worker thread, along with the track and
                // gain.
                if(resetRequested){
                    resetRequested=false;
                    for(Speaker s:speakers){
                        s.size=0;
                        s.used=false;
                        s.started=false;
                        s.haveFrame=false;
                        s.waitingSince=-1;
                    }
                    pauseTrack();
                    mixGain=1.0;
                    silenceSince=-1;
                }
                // Takes at most QUEUE packets per pass, each under the lock, but decodes outside
                // it so offer() is not blocked; the recorded arrival time drives the jitter
                // estimate.
                for(int i=0;i<QUEUE;i++){
                    byte[] body;
                    int len;
                    long prefix;
                    int suffix;
                    long arrived;
                    synchronized(this){
                        if(count==0)break;
                        body=packets[head];
                        len=lengths[head];
                        prefix=prefixes[head];
                        suffix=suffixes[head];
                        arrived=arrivals[head];
                        packets[head]=null;
                        head=(head+1)%QUEUE;
                        count--;
                    }
                    receive(body,len,prefix,suffix,arrived,state);
                }
                long now=SystemClock.elapsedRealtime();
                // While playing, short silences keep the stream running; after 200 ms, or at once
                // when not playing, the track is paused and the worker waits for a notify.
                if(!hasWork(now)){
                    if(silenceSince<0)silenceSince=now;
                    if(playing&&now-silenceSince<200){
                        // Keep the stream playing through short silences
                        // before pausing it.
                    }else{
                        pauseTrack();
                        synchronized(this){
                            if(count==0&&!stopped&&!resetRequested)wait();
                        }
                        continue;
                    }
                }else{
                    silenceSince=-1;
                }
                // Ahead of schedule: waits until the frame is due, waking early on new packets.
                if(playing&&now<nextWrite){
                    synchronized(this){
                        if(count==0&&!stopped&&!resetRequested)
                            wait(nextWrite-now);
                    }
                    continue;
                }
                int active=mixFrame(now);
                // With nothing to play on an idle track, polls every 10 ms so waiting speakers can
                // reach their start delay.
                if(!playing&&active==0){
                    synchronized(this){
                        if(count==0&&!stopped&&!resetRequested)wait(10);
                    }
                    continue;
                }
                if(track==null)createTrack();
                // Loops until the whole frame is accepted; a non-positive result ends the worker.
                for(int off=0;off<FRAME&&!stopped;){
                    int written=track.write(output,off,FRAME-off);
                    if(written<=0)throw new IllegalStateException("AudioTrack write: "+written);
                    off+=written;
                }
                if(stopped)break;
                if(!playing){
                    primed++;
                    if(primed>=2){
                        track.play();
                        playing=true;
                        nextWrite=SystemClock.elapsedRealtime()+20;
                    }
                }else{
                    nextWrite+=20;
                    long current=SystemClock.elapsedRealtime();
                    // When more than 40 ms behind, the schedule restarts from now instead of
                    // writing a burst.
                    if(nextWrite<current-40)nextWrite=current;
                }
                report(now,active);
            }
        }catch(Exception e){
            Log.e("VexVoice","Voice worker stopped",e);
        }finally{
            // Marks the engine stopped so offer() rejects further packets, then releases the
            // track.
            close();
            if(track!=null){
                try{pauseTrack();}catch(Exception ignored){}
                track.release();
            }
        }
    }

    public float getVolumeScalar(){
        return voiceVolume;
    }

    /**
     * Maps 0..10 to 0.0..1.0, applies it to the current track and stores it for a track created
     * later.
     */
    public void setVolumeLevel(int level){
        if(level<0)level=0;
        if(level>10)level=10;
        float volume=level/10.0f;
        voiceVolume=volume;
        AudioTrack t=track;
        if(t!=null)t.setStereoVolume(volume,volume);
    }
}
