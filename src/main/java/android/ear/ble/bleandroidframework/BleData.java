/*
 * Holds the per-connection state for one BLE device: its GATT handle, the write and read
 * characteristics, and the numeric settings other code reads and updates through getters and
 * setters. Most setters only store a value. The one-argument setControlMethondValue also records
 * the value in BlueDatabase, keyed by the device address. Its two-argument overload stores the
 * value without that write.
 */
package android.ear.ble.bleandroidframework;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.ear.ble.com.until.BlueDatabase;
import android.ear.ble.com.until.Untils;

import java.nio.ByteBuffer;

/**
 * 
 * 数据包装类,存储数据
 *
 */
public class BleData {

	private BluetoothGatt 						m_bluetoothGatt 					= null;//蓝牙返回giatt
	private BluetoothGattCharacteristic			m_writeGattCharacteristic 			= null;//写特征值
	private BluetoothGattCharacteristic			m_readGattCharacteristic 			= null;//读特征值
	/**
	 * Starts at MODEL4 until setCurrentModel replaces it.
	 */
	private Untils.MODEL						m_currentModel 						= Untils.MODEL.MODEL4;//当前统计模式
	private int 								m_model 							= 0;
	private int									m_modelValue						= 0;
	/**
	 * Defaults to 2. The device list shows 0 as left, 1 as right, and any other value, including
	 * this default, as plain connected.
	 */
	private int									m_earPosition  						= 2;
	private int									m_controlMethond					= 1;
	private int									m_controlMethondValue				= 0;//值
	
	/**
	 * These four settings start at -1 and keep that value until their setters store a reading.
	 */
	private int									m_lowFrequency						= -1;
	private int									m_hightFrequency					= -1;
	private int									m_outPut							= -1;
	private int									m_theCompression 					= -1;

	
	
	/**
	 * Fixed capacity of 1000 bytes. ByteBuffer.allocate never grows, so a relative put beyond the
	 * remaining space throws BufferOverflowException. The buffer is public, so callers share it
	 * and move its position directly.
	 */
	public ByteBuffer m_buffer = ByteBuffer.allocate(1000);
	public int m_dataStartPos = 0;
	
	
	public BleData(BluetoothGatt bluetoothGatt){
		this.m_bluetoothGatt = bluetoothGatt;
	}
	public BluetoothGatt getBluetoothGatt() {
		return m_bluetoothGatt;
	}
	public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
		this.m_bluetoothGatt = bluetoothGatt;
	}
	
	public BluetoothGattCharacteristic getWriteGattCharacteristic() {
		return m_writeGattCharacteristic;
	}
	public void setWriteGattCharacteristic(
			BluetoothGattCharacteristic writeGattCharacteristic) {
		this.m_writeGattCharacteristic = writeGattCharacteristic;
	}
	public BluetoothGattCharacteristic getReadGattCharacteristic() {
		return m_readGattCharacteristic;
	}
	public void setReadGattCharacteristic(
			BluetoothGattCharacteristic readGattCharacteristic) {
		this.m_readGattCharacteristic = readGattCharacteristic;
	}
	
	public int getEarPosition() {
		return m_earPosition;
	}
	public void setEarPosition(int l_earPosition) {
		this.m_earPosition = l_earPosition;
	}
	public int getModelValue() {
		return m_modelValue;
	}
	public void setModelValue(int m_modelValue) {
		this.m_modelValue = m_modelValue;
	}
	public int getModel() {
		return m_model;
	}
	public void setModel(int model) {
		this.m_model = model;
	}
	
	public Untils.MODEL getCurrentModel() {
		return m_currentModel;
	}
	public void setCurrentModel(Untils.MODEL currentModel) {
		this.m_currentModel = currentModel;
	}
	
	public int getControlMethond() {
		return m_controlMethond;
	}
	
	public void setControlMethond(int controlMethond) {
		this.m_controlMethond = controlMethond;
	}
	
	public int getControlMethondValue() {
		return m_controlMethondValue;
	}
	
	/**
	 * Stores the value, then writes it to the database only when a GATT handle with a device is
	 * present, using the device's address as the key. Without a handle the value is kept in memory
	 * only.
	 */
	public void setControlMethondValue(int controlMethondValue) {
		this.m_controlMethondValue = controlMethondValue;
		//需要更新数据库
		if (m_bluetoothGatt != null && m_bluetoothGatt.getDevice() != null) {
			BlueDatabase database = BlueDatabase.getInstance(null);
			//更新Volume值
			database.insertVolumeData(m_bluetoothGatt.getDevice().getAddress(), this.m_controlMethondValue);
		}
		
		
	}
	
	/**
	 * @param controlMethondvalue
	 * @param flag 为了区分上面一个函数,没有其他用法
	 */
	public void setControlMethondValue(int controlMethondvalue,int flag) {
		// Stores the value without the database write; flag is never read and only makes this
		// overload distinct.
		this.m_controlMethondValue = controlMethondvalue;
	}
	
	
	public int getLowFrequency() {
		return m_lowFrequency;
	}
	
	public void setLowFrequency(int lowFrequency) {
		this.m_lowFrequency = lowFrequency;
	}
	
	public int getHightFrequency() {
		return m_hightFrequency;
	}
	
	public void setHightFrequency(int hightFrequency) {
		this.m_hightFrequency = hightFrequency;
	}
	
	public int getOutPut() {
		return m_outPut;
	}
	
	public void setOutPut(int outPut) {
		
		this.m_outPut = outPut;
	}
	
	public int getTheCompression() {
		return m_theCompression;
	}
	
	public void setTheCompression(int theCompression) {
		this.m_theCompression = theCompression;
	}
	
}
