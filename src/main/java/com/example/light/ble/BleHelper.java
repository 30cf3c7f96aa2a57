/*
 * Wraps the device's Bluetooth LE adapter in a lazily created singleton. It scans for a light
 * advertising DEVICE_NAME, connects to it over GATT, finds the write characteristic in a fixed
 * service and sends byte commands in packets of at most 20 bytes. A scan reports matches and then
 * a finish event to a BleScanListener, and a Handler task stops it after a delay. Each connection
 * step is reported to a BleStateChangedListener. Notifications from the same characteristic are
 * passed as raw bytes to the ResultCallback.
 */
package com.example.light.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.example.light.domain.BleDevice;
import com.example.light.util.LogUtil;

import java.util.Arrays;
import java.util.UUID;

public class BleHelper {
	private static final String TAG=BleHelper.class.getSimpleName();
    /**
     * Single shared instance, created under mLock by getInstance.
     */
    private static BleHelper instance=null;
    private Context mContext=null;
    
    public static final String DEVICE_NAME="Kangaroo Lighting";
    private static final UUID BLE_SERVICE_UUID=UUID.fromString("EB811630-9711-08C3-FA7F-2514CB0E06EA");
    private static final UUID BLE_WRITE_UUID=UUID.fromString("EB811631-9711-08C3-FA7F-2514CB0E06EA");
    private static final UUID BLE_NOTIFY_UUID=UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic gcWrite,gcNotify;//写特征值，通知特征值
    private static final byte[] mLock=new byte[0];//同步锁
    private boolean mScanning;//是否正在扫描设备

    /**
     * Values reported to BleStateChangedListener and returned by getBleState; 0 equals
     * BluetoothProfile.STATE_DISCONNECTED, which the GATT callback stores directly on a drop.
     */
    public static final int STATE_DISCONNECTED=0,STATE_CONNECTING=1,STATE_CONNECTED=2;
    private int mConnectionState=STATE_DISCONNECTED;//蓝牙连接状态,0未连接，1连接中，2已连接

    /**
     * Default scan length in milliseconds, handed to postDelayed.
     */
    private static final int SCAN_PERIOD=10000;
    /**
     * A Handler built with no arguments uses the looper of the thread that creates the helper, so
     * stopScanTask runs on that thread.
     */
    private final Handler mHandler=new Handler();
    /**
     * Posted when a scan starts so it ends after the scan period; stopScan removes it when a scan
     * is stopped early.
     */
    private final Runnable stopScanTask=new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private ResultCallback callback;
    private BleScanListener bleScanListener;
    private BleStateChangedListener bleStateChangedListener;

    /*蓝牙扫描回调*/
    private final BluetoothAdapter.LeScanCallback mLeScanCallback=new BluetoothAdapter.LeScanCallback() {
        // Advertisements are dropped while no scan listener is set.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(bleScanListener!=null){
                int len=scanRecord==null?0:scanRecord.length;
                String tempName=null;
                // Bytes from offset 2 of the raw advertisement form a second name candidate,
                // compared with DEVICE_NAME just like the device's own name.
                if(len>=17){
                    tempName=new String(scanRecord,2,17);
                }

                // A match on either name is reported; nothing here filters repeats, so one device
                // can be reported once per advertisement received.
                if(DEVICE_NAME.equals(device.getName())||DEVICE_NAME.equals(tempName)){
                    BleDevice bleDevice=new BleDevice();
                    bleDevice.name=DEVICE_NAME;
                    bleDevice.address=device.getAddress();
                    bleScanListener.onBleScan(bleDevice);
                }
            }
        }
    };

    /**
     * Only getInstance calls this; getAdapter returns null on hardware without Bluetooth, which
     * the other methods check before use.
     */
    private BleHelper(Context mContext, ResultCallback callback){
        this.mContext=mContext;
        if(callback!=null){
            this.callback=callback;
        }
        BluetoothManager bluetoothManager=(BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBluetoothAdapter=bluetoothManager.getAdapter();
    }

    /**
     * Double-checked creation under mLock; later calls ignore the context and only replace the
     * stored callback when a non-null one is passed, so the last caller passing one receives
     * notification data.
     */
    public static BleHelper getInstance(Context context,ResultCallback callback){
        if(instance==null){
            synchronized (mLock) {
                if (instance==null) {
                    instance=new BleHelper(context,callback);
                }
            }
        }else{
            if(callback!=null){
                instance.callback=callback;
            }
        }
        return instance;
    }

    public void setCallback(ResultCallback callback) {
        this.callback=callback;
    }

    /**
     * 判断蓝牙是否打开
     * @return
     */
    public boolean isBluetoothOpen(){
        return(mBluetoothAdapter!=null&&mBluetoothAdapter.isEnabled());
    }

    /**
     * 打开蓝牙
     */
    public void openBluetooth(){
        // enable() only asks the adapter to turn on; its result is not used and the state changes
        // later.
        if(!isBluetoothOpen()&&mBluetoothAdapter!=null){
            mBluetoothAdapter.enable();
        }
    }

    /***************蓝牙搜索相关******************/

    /**
     *默认10秒后停止扫描，寻找蓝牙设备
     * @param bleScanListener
     */
    public void scanBleDevice(BleScanListener bleScanListener){
        scanBleDevice(SCAN_PERIOD,bleScanListener);
    }

    /**
     *
     * @param scanPeriod
     */
    public void scanBleDevice(int scanPeriod,BleScanListener bleScanListener){
        // The listener is replaced even when no scan starts; a second call during a scan keeps the
        // running scan and timer, which then report to the new listener, and with the adapter off
        // no events come at all.
        this.bleScanListener=bleScanListener;
        if(!mScanning&&isBluetoothOpen()){//未开启蓝牙设配器不能扫描
            mScanning=true;
            mHandler.postDelayed(stopScanTask,scanPeriod);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /***
     * 停止扫描
     */
    public void stopScan(){
        // Even when no scan is running, the last listener still receives onBleScanFinish.
        if(mScanning){
            mHandler.removeCallbacks(stopScanTask);
            mScanning=false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        if(bleScanListener!=null){
            bleScanListener.onBleScanFinish();
        }
    }

    /*****************蓝牙连接部分*******************/

    /**
     * 连接蓝牙
     * @param address
     */
    public void connectDevice(String address,BleStateChangedListener bleStateChangedListener){
        // The listener is stored before the checks, so it is replaced even when the address is
        // null.
        this.bleStateChangedListener=bleStateChangedListener;
        if(address!=null&&mBluetoothAdapter!=null){
            LogUtil.showMsg(TAG+" connect---------");
            final BluetoothDevice device=mBluetoothAdapter.getRemoteDevice(address);
            if(device!=null){
                mConnectionState=STATE_CONNECTING;
                if(bleStateChangedListener!=null){
                    bleStateChangedListener.onStateChanged(mConnectionState);
                }

                // Any earlier GATT client is closed so only one is held; autoConnect false makes
                // this a direct connection attempt.
                if(mBluetoothGatt!=null){
                    mBluetoothGatt.close();
                }
                mBluetoothGatt=device.connectGatt(mContext,false,mGattCallback);
            }
        }
    }

    /**
     * 断开蓝牙
     */
    public void disconnect(){
        // Resets the state to disconnected without notifying the listener, unlike a drop reported
        // through the GATT callback.
        if(mBluetoothAdapter!=null&&mBluetoothGatt!=null){
            LogUtil.showMsg(TAG+" disconnect--------------");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt=null;
            mConnectionState=STATE_DISCONNECTED;
        }
    }

    /**
     * 获取蓝牙连接的状态
     * @return
     */
    public int getBleState(){
        return mConnectionState;
    }

    /**************蓝牙回调结果部分**************/
    private final BluetoothGattCallback mGattCallback=new BluetoothGattCallback() {
        // GATT events arrive on a Binder thread; reaching the link-level connected state only
        // starts service discovery, so mConnectionState stays STATE_CONNECTING until
        // onServicesDiscovered finds the write characteristic.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt,int status,int newState){
            LogUtil.showMsg(TAG+" stateChange status:"+status+",newState:"+newState);
            if(newState==BluetoothProfile.STATE_CONNECTED){//蓝牙连接成功后通过discoverServices()方法搜索服务
                mBluetoothGatt.discoverServices();
            }else if(newState==BluetoothProfile.STATE_DISCONNECTED){
                // Closes the client that reported the drop and reports STATE_DISCONNECTED, since
                // the profile value is also 0.
                gatt.close();
                mConnectionState=newState;
                if(bleStateChangedListener!=null){
                    bleStateChangedListener.onStateChanged(mConnectionState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt,int status){
            // If discovery fails or the service or write characteristic is missing, nothing is
            // reported and the state stays STATE_CONNECTING.
            if(status==BluetoothGatt.GATT_SUCCESS){
                /*保存服务*/
                BluetoothGattService gattService=gatt.getService(BLE_SERVICE_UUID);
                if(gattService!=null){
                    gcWrite=gattService.getCharacteristic(BLE_WRITE_UUID);
                    if(gcWrite!=null){
                        //通知监听特征，服务器返回数据
                        //开启通道监听通道，建议放在最后设置
                        int charaRxProp=gcWrite.getProperties();
                        // When the write characteristic supports notifications it is also used as
                        // the notify channel; the 100 ms pause blocks this callback thread before
                        // the descriptor write.
                        if((charaRxProp&BluetoothGattCharacteristic.PROPERTY_NOTIFY)>0){
                            gcNotify=gcWrite;
                            SystemClock.sleep(100);
                            setCharacteristicNotification(gcNotify,true);
                        }
                        mConnectionState=STATE_CONNECTED;
                        if(bleStateChangedListener!=null){
                            bleStateChangedListener.onStateChanged(mConnectionState);
                        }
                        LogUtil.showMsg(TAG+" onServicesDiscovered ok------");
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status){
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic){
            // Only notifications from the write characteristic are forwarded; the callback gets
            // the bytes before they are logged.
            if(BLE_WRITE_UUID.equals(characteristic.getUuid())){
                byte[] data=characteristic.getValue();
                //把返回的数据回调出去
                if(callback!=null){
                    callback.onResult(data);
                }

                int len=data==null?0:data.length;
                StringBuilder sb=new StringBuilder();
                if(len>0){
                    sb.append(Arrays.toString(data));
                }
                LogUtil.showMsg(TAG+" CharacteristicChanged len:"+len+",res:"+sb);
            }
        }
    };

    /**
     * 发送数据，每包最多20字节
     * @param data
     * @return
     */
    public synchronized boolean sendData(byte[] data){
        // Splits data into writes of at most 20 bytes with a 20 ms pause after each: 45 bytes go
        // out as 20, 20 and 5, taking about 60 ms on the caller's thread. synchronized stops
        // packets from concurrent callers interleaving; an empty array still makes one zero-length
        // write, and true is returned whenever connected with non-null data.
        if(mConnectionState==STATE_CONNECTED){
            if(data!=null){
                int count=data.length;
                int current=0;
                do{
                    int len=count<20?count:20;
                    if(mBluetoothGatt!=null&&gcWrite!=null){
                        byte[] send_buf=new byte[len];
                        System.arraycopy(data,current,send_buf,0,len);
                        gcWrite.setValue(send_buf);
                        mBluetoothGatt.writeCharacteristic(gcWrite);
                    }

                    current+=len;
                    count-=len;
                    SystemClock.sleep(20);
                }while(count>0);
                return true;
            }
        }
        return false;
    }

    /**
     * Enables local delivery of notifications, then writes the enable or disable value to the
     * characteristic's descriptor found by BLE_NOTIFY_UUID so the peripheral starts or stops
     * sending them.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,boolean enabled){
        if(mBluetoothAdapter==null||mBluetoothGatt==null){
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(characteristic,enabled);
        BluetoothGattDescriptor descriptor=characteristic.getDescriptor(BLE_NOTIFY_UUID);
        if(enabled){
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }else{
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Gets each matching advertisement, plus one finish event per stopScan call.
     */
    public interface BleScanListener{
        public void onBleScan(BleDevice bleDevice);

        /**
         * 扫描结束
         */
        public void onBleScanFinish();
    }

    /**
     * state is one of the STATE_ constants above.
     */
    public interface BleStateChangedListener{
        public void onStateChanged(int state);
    }

    /**
     * 用于返回信息的接口
     *
     */
    public interface ResultCallback {
        public void onResult(byte[] b);
    }

    /**
     * Replaces the listener without starting a connection.
     */
    public void setBleStateChangedListener(BleStateChangedListener l) {
        this.bleStateChangedListener=l;
    }
}
