/*
 * Turns decoded device messages into Android broadcasts. dispatchMessage joins a message's module
 * and method names into one command string and passes it, with the message's value map, to
 * routeCommand. routeCommand picks a parse method, wraps its result in an Intent whose action and
 * extra key are the same string, and sends it through the stored context. Commands routeCommand
 * does not recognize go back to the callback unchanged. The two name parsers keep fragment buffers
 * between calls, so the order in which fragments arrive matters.
 */
package com.sydato.message;

import android.content.Context;
import android.content.Intent;

import com.device.bridge.util.ByteFormatter;
import com.buildwin.power.callback.BlueToothCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceMessageDispatcher {
	/**
	 * Receives every message whose command matches no branch in routeCommand.
	 */
	private BlueToothCallback callback;
	/**
	 * Used only to send the broadcasts built in routeCommand.
	 */
	private Context context;
	// Collects name fragments until the device marks the transfer as complete
	private List bytesBuffer = new ArrayList();
	// The same for playlist names, which may arrive between fragments of the current name
	private List listNameBuffer = new ArrayList();

	public DeviceMessageDispatcher(Context context,BlueToothCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Example: ModleName "MUSIC" and MethodName "currentName" give the command "MUSICcurrentName".
	 * A missing key contributes the text "null", which matches no command, so such a message falls
	 * through to the callback.
	 */
	public void dispatchMessage(HashMap deviceMessage) {
		String result = deviceMessage.get("ModleName") + ""
				+ deviceMessage.get("MethodName");
		if(!routeCommand(result,(HashMap) deviceMessage.get("Value"))){
			//未处理命令,回调处理
			callback.onCustomNotice(deviceMessage);
		}
		
	}

	/**
	 * Returns true whenever the command matches a branch, even when that branch sends nothing, so
	 * dispatchMessage forwards only unknown commands to the callback. Each call builds at most one
	 * Intent.
	 */
	public boolean routeCommand(String command,HashMap args) {
		boolean result = true;
		Intent intent = null;
		if ("MUSICsourceOpen".equals(command)) {
			intent = new Intent("MUSICFRAGMENT_MUSIC_SOURCE_OPEN");
			intent.putExtra("MUSICFRAGMENT_MUSIC_SOURCE_OPEN",
					parseOpenSource(args));

		} else if ("MUSICsourceClose".equals(command)) {
			intent = new Intent("MUSICFRAGMENT_MUSIC_SOURCE_CLOSE");
			intent.putExtra("MUSICFRAGMENT_MUSIC_SOURCE_CLOSE",
					parseCloseSource(args));
		} else if ("MUSICsourceState".equals(command)) {
			intent = new Intent("MUSICFRAGMENT_MUSIC_SOURCE_STATE");
			intent.putExtra("MUSICFRAGMENT_MUSIC_SOURCE_STATE",
					parseSourceState(args));
		} else if ("MUSICsongContent".equals(command)) {
			intent = new Intent("MUSICFRAGMENT_MUSIC_CONTENT");
			intent.putExtra("MUSICFRAGMENT_MUSIC_CONTENT",
					parseMusicContent(args));

		} else if ("MUSICcurrentName".equals(command)) {
			// A non-final fragment yields an empty string, so no broadcast goes out until the
			// whole name has arrived, yet the command still counts as handled.
			String musicName = parseMusicName(args);
			if (!musicName.equals("")) {
				intent = new Intent("MUSICFRAGMENT_MUSIC_NAME");
				intent.putExtra("MUSICFRAGMENT_MUSIC_NAME", musicName);
			}

		} else if ("MUSICsongList".equals(command)) {
			// Same rule as the current name: nothing is broadcast until the last fragment of the
			// list name arrives.
			String listName = parseListName(args);
			if (!listName.equals("")) {
				intent = new Intent("MUSICFRAGMENT_MUSIC_LIST_NAME");
				intent.putExtra("MUSICFRAGMENT_MUSIC_LIST_NAME",
						listName);
			}

		} else if ("MUSIClocalControl".equals(command)) {
			intent = new Intent("MUSICFRAGMENT_MUSIC_LOCAL_CONTROL");
			intent.putExtra("MUSICFRAGMENT_MUSIC_LOCAL_CONTROL",
					parseLocalControl(args));

		} else if ("AUXAUXState".equals(command)) {
			intent = new Intent("AUX_MODEL_STATE");
			intent.putExtra("AUX_MODEL_STATE", parseAuxState(args));

		} else if ("AUXAUXcontent".equals(command)) {
			intent = new Intent("AUX_VOLUME");
			intent.putExtra("AUX_VOLUME", parseAuxVolume(args));

		} else if ("VOLvolValue".equals(command)) {
			intent = new Intent("VOLUME_LEVE");
			intent.putExtra("VOLUME_LEVE", parseVolumeLevel(args));

		} else if ("FMFMContent".equals(command)) {
			intent = new Intent("FM_CONTENT");
			intent.putExtra("FM_CONTENT", parseFmContent(args));

		} else if ("FMsearchState".equals(command)) {
			intent = new Intent("FM_SEARCH_STATE");
			intent.putExtra("FM_SEARCH_STATE", parseFmSearchState(args));

		} else if ("ALARMalarmInfo".equals(command)) {
			intent = new Intent("ALARM_CONTENT");
			intent.putExtra("ALARM_CONTENT", parseAlarmInfo(args));

		} else if ("ALARMbellState".equals(command)) {
			intent = new Intent("ALARM_STATE");
			intent.putExtra("ALARM_STATE", parseAlarmBellState(args));

		} else if ("OTAHANDLEstart".equals(command)) {
			intent = new Intent("OTA_START");
			intent.putExtra("OTA_START", parseOtaStart(args));

		} else if ("OTAHANDLEfinish".equals(command)) {
			intent = new Intent("OTA_END");
			intent.putExtra("OTA_END", parseOtaFinish(args));

		} else if ("VERIFYversion".equals(command)) {
			intent = new Intent("BUILDWIN_DEVICE_INFO");
			intent.putExtra("BUILDWIN_DEVICE_INFO",
					parseDeviceInfo(args));

		} else if ("MULTstate".equals(command)) {
			intent = new Intent("CURRENT_STATE");
			intent.putExtra("CURRENT_STATE", parseCurrentState(args));

		} else if ("MULTgetFinish".equals(command)) {
			intent = new Intent("SYNC_FINISH");
			intent.putExtra("SYNC_FINISH", parseSyncFinish(args));

		} else if ("MUSICMUSICState".equals(command)) {
			intent = new Intent("MUSIC_MODEL_STATE");
			intent.putExtra("MUSIC_MODEL_STATE", parseMusicState(args));

		} else if ("EQEQinfo".equals(command)) {
			intent = new Intent("EQ_MODEL_TYPE");
			intent.putExtra("EQ_MODEL_TYPE", parseEqInfo(args));

		} else if ("EQuserEQInfo".equals(command)) {
			intent = new Intent("EQ_CUSTOM_TYPE");
			intent.putExtra("EQ_CUSTOM_TYPE", parseCustomEq(args));

		} else if ("PedometerstepContent".equals(command)) {
			intent = new Intent("PEDOMETER_STEPCONTENT");
			intent.putExtra("PEDOMETER_STEPCONTENT",
					parsePedometerContent(args));

		} else if ("HeartBeatHBContent".equals(command)) {
			intent = new Intent("HEARTBEAT_HBCONTENT");
			intent.putExtra("HEARTBEAT_HBCONTENT",
					parseHeartRate(args));

		}else {
			result = false;
		}

		// intent stays null for unknown commands and for unfinished name transfers.
		if (intent != null)
			context.sendBroadcast(intent);

		return result;
	}

	/**
	 * Same shape as the other single-value parsers: ByteFormatter turns the field's bytes into
	 * text, which is read as a decimal int, so text that is not a number throws
	 * NumberFormatException.
	 */
	public int parseOpenSource(HashMap args) {
		return Integer
				.parseInt(ByteFormatter.formatValue(
						(byte[]) args.get("source"), 10));
	}

	public int parseCloseSource(HashMap args) {
		return Integer
				.parseInt(ByteFormatter.formatValue(
						(byte[]) args.get("source"), 10));
	}

	public int parseSourceState(HashMap args) {
		return Integer
				.parseInt(ByteFormatter.formatValue(
						(byte[]) args.get("source"), 10));
	}

	/**
	 * The values stay as the strings ByteFormatter returns, and receivers get the whole map as a
	 * Serializable extra.
	 */
	public HashMap parseMusicContent(HashMap args) {
		HashMap value = new HashMap();
		value.put("music_index",
				ByteFormatter.formatValue((byte[]) args.get("index"), 64));
		value.put("music_count", ByteFormatter.formatValue((byte[]) args.get("num"), 64));
		value.put("music_time",
				ByteFormatter.formatValue((byte[]) args.get("currentTime"), 64));
		value.put("music_count_time",
				ByteFormatter.formatValue((byte[]) args.get("totalTime"), 64));
		value.put("music_isopen",
				ByteFormatter.formatValue((byte[]) args.get("switch"), 64));
		return value;
	}

	public int parseLocalControl(HashMap args) {
		return Integer
				.parseInt(ByteFormatter.formatValue(
						(byte[]) args.get("switch"), 10));
	}

	/**
	 * Adds one fragment of the current name to bytesBuffer on each call and decodes the collected
	 * bytes only when the switch field reports the last fragment.
	 */
	public String parseMusicName(HashMap args) {
		Integer type = Integer.parseInt(ByteFormatter.formatValue(
				(byte[]) args.get("code"), 10));
		Integer isReceiverComplete = Integer.parseInt(ByteFormatter.formatValue(
				(byte[]) args.get("switch"), 10));
		String result = "";
		// Every fragment is appended before the completion check, including the last one, so the
		// final decode covers the whole name.
		for (byte b : ((byte[]) args.get("data"))) {
			bytesBuffer.add(b);
		}
		try {
			// A switch value of 0 marks the last fragment, and any other value leaves the bytes
			// buffered for the next call.
			if (isReceiverComplete == 0) {
				byte[] data = new byte[bytesBuffer.size()];
				for (int i = 0; i < bytesBuffer.size(); i++) {
					data[i] = (byte) bytesBuffer.get(i);
				}
				// Code 2 decodes as GBK and code 1 as UTF-16LE. Any other code gives an empty
				// string, but the buffer is still cleared below.
				if (type == 2) {
					result = new String(data, "gbk");
				} else if (type == 1) {
					result = new String(data, "utf-16LE");
				}
				// Clearing only after a finished name means the next name starts from an empty
				// buffer.
				bytesBuffer.clear();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Works like parseMusicName but on listNameBuffer, so fragments of a list name and of a
	 * current name never mix.
	 */
	public String parseListName(HashMap args) {
		Integer type = Integer.parseInt(ByteFormatter.formatValue(
				(byte[]) args.get("code"), 10));
		Integer isReceiverComplete = Integer.parseInt(ByteFormatter.formatValue(
				(byte[]) args.get("switch"), 10));
		String result = "";
		for (byte b : ((byte[]) args.get("data"))) {
			listNameBuffer.add(b);
		}
		try {
			if (isReceiverComplete == 0) {
				byte[] data = new byte[listNameBuffer.size()];
				for (int i = 0; i < listNameBuffer.size(); i++) {
					data[i] = (byte) listNameBuffer.get(i);
				}
				if (type == 2) {
					result = new String(data, "gbk");
				} else if (type == 1) {
					result = new String(data, "utf-16LE");
				}
				listNameBuffer.clear();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int parseAuxState(HashMap args) {
		return Integer
				.parseInt(ByteFormatter.formatValue(
						(byte[]) args.get("switch"), 10));
	}

	public int parseAuxVolume(HashMap args) {
		return Integer.parseInt(ByteFormatter.formatValue(
				(byte[]) args.get("vol"), 10));
	}

	public int parseVolumeLevel(HashMap args) {
		return Integer.parseInt(ByteFormatter.formatValue(
				(byte[]) args.get("currentVol"), 10));
	}

	/**
	 * All three fields are kept as strings; only channelRate is reshaped after formatting.
	 */
	public HashMap parseFmContent(HashMap args) {
		HashMap value = new HashMap();
		value.put("currentChannel",
				ByteFormatter.formatValue((byte[]) args.get("currentChannel"), 64));
		value.put("totalChannel",
				ByteFormatter.formatValue((byte[]) args.get("totalChannel"), 64));
		value.put("channelRate",
				ByteFormatter.formatValue((byte[]) args.get("channelRate"), 64));
		// Inserts a decimal point before the last digit. Example: "1075" becomes "107.5".
		String tempRate = (String) value.get("channelRate");
		value.put(
				"channelRate",
				tempRate.substring(0, tempRate.length() - 1)
						+ "."
						+ tempRate.substring(tempRate.length() - 1,
								tempRate.length()));
		return value;
	}

	public int parseFmSearchState(HashMap args) {
		return Integer
				.parseInt(ByteFormatter.formatValue(
						(byte[]) args.get("switch"), 10));
	}

	public HashMap parseAlarmInfo(HashMap args) {
		HashMap value = new HashMap();
		// index and open are parsed to ints, while hour, minute, task and scenes stay as the
		// formatted strings.
		int index = Integer.parseInt(ByteFormatter.formatValue(
				(byte[]) args.get("index"), 10));
		int isOpen = Integer.parseInt(ByteFormatter.formatValue(
				(byte[]) args.get("open"), 10));
		String hour = ByteFormatter.formatValue((byte[]) args.get("hour"), 10);
		String minute = ByteFormatter.formatValue((byte[]) args.get("minute"), 10);
		// Only the first byte of the repeat field is read.
		byte repeat = ((byte[]) args.get("repeat"))[0];
		List<Integer> repeat_bit = new ArrayList<Integer>();
		// Bit 6 goes to position 0 and bit 0 to position 6, giving each entry as 0 or 1. Example:
		// repeat 0x41 gives [1,0,0,0,0,0,1]. Bit 7 is never read, so a negative byte does not
		// change the result.
		for (int i = 0; i < 7; i++) {
			repeat_bit.add(((Integer.valueOf(repeat)) & (0x01 << (6 - i)))
					>> (6 - i));
		}
		String task = ByteFormatter.formatValue((byte[]) args.get("task"), 10);
		String scenes = ByteFormatter.formatValue((byte[]) args.get("scenes"), 10);
		String channel = ByteFormatter.formatValue((byte[]) args.get("channel"), 64);
		// Same reshaping as channelRate in parseFmContent: "1075" becomes "107.5".
		channel = channel.substring(0, channel.length() - 1)
				+ "."
				+ channel.substring(channel.length() - 1,
						channel.length());

		value.put("index", index);
		value.put("isopen", isOpen);
		value.put("hour", hour);
		value.put("minute", minute);
		value.put("repeat", repeat_bit);
		value.put("task", task);
		value.put("scenes", scenes);
		value.put("channel", channel);
		return value;
	}

	public int parseAlarmBellState(HashMap args) {
		return Integer
				.parseInt(ByteFormatter.formatValue(
						(byte[]) args.get("switch"), 10));
	}

	public int parseOtaStart(HashMap args) {
		return Integer
				.parseInt(ByteFormatter.formatValue(
						(byte[]) args.get("switch"), 10));
	}

	public int parseOtaFinish(HashMap args) {
		return Integer
				.parseInt(ByteFormatter.formatValue(
						(byte[]) args.get("switch"), 10));
	}

	/**
	 * Uses formatBytes rather than formatValue, and stores each result as returned without parsing
	 * it.
	 */
	public HashMap parseDeviceInfo(HashMap args) {
		HashMap value = new HashMap();
		value.put("com", ByteFormatter.formatBytes((byte[]) args.get("com")));
		value.put("chipNum", ByteFormatter.formatBytes((byte[]) args.get("chipNum")));
		value.put("main", ByteFormatter.formatBytes((byte[]) args.get("main")));// 获取主版本号
		value.put("sub", ByteFormatter.formatBytes((byte[]) args.get("sub")));// 获取次版本号
		return value;
	}

	/**
	 * Unlike the other single-value parsers, this one passes 64 to formatValue, the argument the
	 * map-building parsers use, before parsing the text as a decimal int.
	 */
	public int parseCurrentState(HashMap args) {
		return Integer.parseInt(ByteFormatter.formatValue(
				(byte[]) args.get("switch"), 64));
	}

	public int parseMusicState(HashMap args) {
		return Integer
				.parseInt(ByteFormatter.formatValue(
						(byte[]) args.get("switch"), 10));
	}

	/**
	 * Ignores args and always returns 0, so the SYNC_FINISH broadcast only signals that the sync
	 * has finished.
	 */
	public int parseSyncFinish(HashMap args) {
		return 0;
	}

	public int parseEqInfo(HashMap args) {
		return Integer.parseInt(ByteFormatter.formatValue(
				(byte[]) args.get("switch"), 10));
	}

	public HashMap parseCustomEq(HashMap args) {
		HashMap value = new HashMap();
		// Each band is the first byte widened to int with its sign kept, so values range from -128
		// to 127. Example: 0xFE becomes -2.
		value.put("EQone", ((int) ((byte[]) args.get("EQone"))[0]));
		value.put("EQtwo", ((int) ((byte[]) args.get("EQtwo"))[0]));
		value.put("EQthree", ((int) ((byte[]) args.get("EQthree"))[0]));
		value.put("EQfour", ((int) ((byte[]) args.get("EQfour"))[0]));
		value.put("EQfive", ((int) ((byte[]) args.get("EQfive"))[0]));
		value.put("EQsix", ((int) ((byte[]) args.get("EQsix"))[0]));
		value.put("EQseven", ((int) ((byte[]) args.get("EQseven"))[0]));
		value.put("EQeight", ((int) ((byte[]) args.get("EQeight"))[0]));
		return value;
	}

	public HashMap parsePedometerContent(HashMap args) {
		HashMap value = new HashMap();
		// All five pedometer fields are kept as the strings ByteFormatter returns.
		value.put("speed", ByteFormatter.formatValue((byte[]) args.get("speed"), 64));
		value.put("stepLength",
				ByteFormatter.formatValue((byte[]) args.get("stepLength"), 64));
		value.put("cadence", ByteFormatter.formatValue((byte[]) args.get("cadence"), 64));
		value.put("totalStep",
				ByteFormatter.formatValue((byte[]) args.get("totalStep"), 64));
		value.put("totalDistance",
				ByteFormatter.formatValue((byte[]) args.get("totalDistance"), 64));
		return value;
	}

	/**
	 * Reads the heartRate bytes as a decimal int, the same way as the other single-value parsers.
	 */
	public int parseHeartRate(HashMap args) {
		return Integer.parseInt(ByteFormatter.formatValue(
				(byte[]) args.get("heartRate"), 10));
	}
}
