/*
 * Shows the weather layout and, on creation, hands a high-priority task to the shared TaskManager.
 * That task requests the channel list for the configured CID through the protocol layer.
 * Connection failures and timeouts are only logged, and the header back button closes the screen.
 */
package tsou.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.constant.CONST;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;

import beldalia.android.tsou.activity.R;

public class WeatherActivity extends Activity implements View.OnClickListener {

	private View mBtnHeaderBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_xml);
		init();
		// The request is created after init, so the back button is wired first; the task goes to
		// TaskManager instead of running here.
		WeatherTask task = new WeatherTask(Task.TASK_PRIORITY_HIGH);
		TaskManager.getInstance().submit(task);
		
	}
	private void init(){
		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		mBtnHeaderBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_back:
			finish();
			break;

		default:
			break;
		}
	}
	class WeatherTask extends Task{
		
		public WeatherTask(int priority) {
			super(priority);
		}

		@Override
		protected void doTask() {
			
				try {
					Protocol.getInstance(WeatherActivity.this).getJsonData("Channel_List?cid="+CONST.CID);
					
					
				} catch (HttpHostConnectException e) {
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
				}
		}
		
	}

}
