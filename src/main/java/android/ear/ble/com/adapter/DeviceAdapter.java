/*
 * Backs a list view of scanned Bluetooth devices, keeping one entry per MAC address. addDevice and
 * removeDevice edit the list by address match. getView renders each row from the application's
 * MyApplication state: whether the service reports the device connected, whether its address is in
 * the left or right map, and the ear position held in its BleData. The list is public and neither
 * add nor remove calls notifyDataSetChanged, so the caller must do that after changing it.
 */
package android.ear.ble.com.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.ear.ble.bleandroidframework.BleData;
import android.ear.ble.bleandroidframework.BtLog;
import android.ear.ble.com.bleearandroid.MyApplication;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import ear.ble.com.bleear.logo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 设备Adapter
 *
 */
public class DeviceAdapter extends BaseAdapter {

	
	private Context 							mContext 				= null;
	public List<BluetoothDevice> 				m_list 					= new ArrayList<BluetoothDevice>();
	private DeviceAdapterListener				m_deviceAdapterListener = null;
	
	
	public DeviceAdapter(Context context){
		this.mContext = context;
	}
	
	public void setDeviceAdapterListener(DeviceAdapterListener listener){
		this.m_deviceAdapterListener = listener;
	}
	
	/**
	 * Compares by address, so a device already listed is ignored; for example, a second scan
	 * result for the same MAC leaves the count unchanged.
	 */
	public void addDevice(BluetoothDevice device){
		BtLog.LogOut("device = " + device.getAddress());
		boolean flag = false;
		for (int i = 0; i < m_list.size(); i++) {
			if (m_list.get(i).getAddress().equals(device.getAddress())) {
				flag = true;
				break;
			}
		}
		if (!flag) {
			m_list.add(device);
		}
	}
	
	/**
	 * Removes only the first entry whose address matches; an unknown address leaves the list as it
	 * is.
	 */
	public void removeDevice(String address){
		int position = -1;
		for (int i = 0; i < m_list.size(); i++) {
			if (m_list.get(i).getAddress().equals(address)) {
				position = i;
				break;
			}
		}
		if (position != -1) {
			m_list.remove(position);
		}
	}
	
	public BluetoothDevice getDevice(int pos){
		// Out-of-range positions, including negative ones, give null instead of throwing.
		if (pos < 0 || pos >= m_list.size()) {
			return null;
		}
		
		return m_list.get(pos);
	}
	
	@Override
	public int getCount() {
		return m_list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			// With a null parent, the row root's layout parameters are not resolved against any
			// parent.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.device_item_adapter, (ViewGroup)null);
		}
		
		BluetoothDevice device = m_list.get(position);
		
		// Casts the stored context, so the adapter must be built with the MyApplication instance;
		// an activity context would fail here with ClassCastException.
		MyApplication myApplication = (MyApplication)mContext;
		
		TextView name = (TextView)convertView.findViewById(R.id.name);
		TextView connect = (TextView)convertView.findViewById(R.id.connect_status);
		// Hidden first because a recycled row keeps the label state of the row it last showed.
		connect.setVisibility(View.GONE);
		Button button = (Button)convertView.findViewById(R.id.chose_button);
		if (device != null) {
			if (device.getName() != null) {
				name.setText(device.getName());
			}else {
				name.setText(R.string.unknow);
			}
		}
		
		if (myApplication.m_blueService != null) {
			if (myApplication.m_blueService.isConnect(device.getAddress())) {
				// A device in the left or right map gets the search_arrow background and a label
				// from its ear position: 0 shows left, 1 right, anything else connected.
				if (myApplication.m_leftMacMap.containsKey(device.getAddress())) {
					button.setBackgroundResource(R.drawable.search_arrow);
					connect.setVisibility(View.VISIBLE);
					
					BleData bleData = myApplication.m_blueService.getBleData(device.getAddress());
					
					if (bleData != null) {
						if (bleData.getEarPosition() == 0) {
							connect.setText(R.string.left);
						}else if (bleData.getEarPosition() == 1) {
							connect.setText(R.string.right);
						}else {
							connect.setText(R.string.connected);
						}
					}
					
				}else if (myApplication.m_rightMacMap.containsKey(device.getAddress())){
					button.setBackgroundResource(R.drawable.search_arrow);
					connect.setVisibility(View.VISIBLE);
					
					BleData bleData = myApplication.m_blueService.getBleData(device.getAddress());
					
					if (bleData != null) {
						if (bleData.getEarPosition() == 0) {
							connect.setText(R.string.left);
						}else if (bleData.getEarPosition() == 1) {
							connect.setText(R.string.right);
						}else {
							connect.setText(R.string.connected);
						}
					}
				}else {
					// Connected but in neither map: marked with the chosen icon and a plain
					// connected label.
					button.setBackgroundResource(R.drawable.search_icon_chose);
					connect.setVisibility(View.VISIBLE);
					connect.setText(R.string.connected);
				}
				
			}else {
				// Not connected: unchosen icon and no label.
				button.setBackgroundResource(R.drawable.search_icon_unchose);
				connect.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}
	
	/**
	 * 
	 * 监听器
	 *
	 */
	public interface DeviceAdapterListener{
		/**
		 * 设备选择状态改变
		 */
		public void chose(String address, boolean isChose);
	}
}
