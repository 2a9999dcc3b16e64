/*
 * Downloads spoken audio for a piece of text from the TTS server instance and plays it with an
 * Android MediaPlayer. The constructor builds the request URL from the server and session held by
 * ServerAuthentication, then calls loadMedia. loadMedia downloads the audio on a background thread
 * into a private file. On the UI thread it then hands that file to the player and prepares it
 * asynchronously. When preparation finishes, the audio plays at once if no callback is set;
 * otherwise the callback is told, and completion is handled the same way. setText and
 * setAudioFormat edit the stored URL and reload, and only the newest load reaches the player.
 */
package com.cytezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.cytezo.sdk.util.Logger;
import com.cytezo.sdk.vocalize.VocalizeEnum;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

public class TextToSpeech
{
	private String _baseUrl = null;
	/**
	 * setText and setAudioFormat find the "&text=" and "&audioFormat=" markers in this string. It
	 * must therefore keep the getTextToSpeechURL layout: base, text, audioFormat, then the
	 * optional vendor and extra parameters.
	 */
	private String URL;
	private String _text = null;
	private VocalizeEnum.TtsAudioFormat _audioFormat = VocalizeEnum.TtsAudioFormat.DEFAULT;

	private MediaPlayer mediaPlayer = new MediaPlayer();
	private android.speech.tts.TextToSpeech _androidTTS = null;

	private TextToSpeechCallback _callback = null;
	private Activity _activity = null;

	/**
	 * Shared by all instances, so each load in the process gets a distinct ID and file name.
	 */
	private static final AtomicInteger _loadCounter = new AtomicInteger();
	/**
	 * ID of the most recent load. It is written on the caller's thread and read in the UI-thread
	 * step of loadMedia.
	 */
	private volatile int _latestLoad = 0;

	private final boolean _useMe3TTS =  true;
	
	public TextToSpeech(ServerAuthentication serverAuthentication, String text, Activity activity)
	{
		this(serverAuthentication, text, activity, null);
	}
	
	public TextToSpeech(ServerAuthentication serverAuthentication, String text, Activity activity, TextToSpeechCallback callback)
	{
		this(serverAuthentication, text, activity, callback, true, VocalizeEnum.TtsAudioFormat.DEFAULT, null, null);
	}

	public TextToSpeech(ServerAuthentication serverAuthentication, String text, Activity activity, boolean useHighQuality)
	{
		this(serverAuthentication, text, activity, null, useHighQuality, VocalizeEnum.TtsAudioFormat.DEFAULT, null, null);
	}

	/**
	 * 
	 * @param serverAuthentication an object that holds your server name and account session
	 * @param text the text to convert to speech
	 * @param activity the current activity, which is used to transition back to the calling activity's thread
	 * @param callback the activity that will implement the callback interface. Set to null if you dont want any events
	 * @param useHighQuality currently not used
	 * @param audioFormat the audio format to retrieve
	 * @param vendor an optional vendor to be passed to the speech server
	 * @param additionalParameters an optional set of parameters to be passed to the speech server
	 */
	public TextToSpeech
	(
			  ServerAuthentication serverAuthentication
			, String text
			, Activity activity
			, TextToSpeechCallback callback
			, boolean useHighQuality
			, VocalizeEnum.TtsAudioFormat audioFormat
			, String vendor
			, String additionalParameters
	)
	{
		this._callback = callback;
		this._activity = activity;
		this._baseUrl = getBaseUrl(serverAuthentication);
		this._text = text;
		this._audioFormat = audioFormat;

		this.URL = getTextToSpeechURL(serverAuthentication, text, audioFormat, vendor, additionalParameters);

		this.mediaPlayer.setOnPreparedListener
		(
			new android.media.MediaPlayer.OnPreparedListener()
			{

				@Override
				public void onPrepared(MediaPlayer mp)
				{
					TextToSpeech.this.onPrepared();
				}
			}
		);

		mediaPlayer.setOnCompletionListener
		(
			new android.media.MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					onCompleted();
				}
			}
		);

		// The download starts immediately. With a null activity, openFileOutput throws, and that
		// failure is only logged.
		loadMedia();
	}

	public static String getTextToSpeechURL(ServerAuthentication serverAuthentication, String text, VocalizeEnum.TtsAudioFormat audioFormat, String vendor, String additionalParams)
	{
		// Null text becomes empty. The text is encoded twice: first with the single-argument
		// java.net.URLEncoder (the platform default charset), then with the SDK's EncodeURLParm.
		text = URLEncoder.encode(text == null ? "" : text);

		text = com.cytezo.sdk.util.URLEncoder.EncodeURLParm(text, true);

		// The result has the form
		// "<server>/speechserver/texttospeech?account_session=<id>&text=<encoded>&audioFormat=<format>".
		String URL = getBaseUrl(serverAuthentication) + text + "&audioFormat=" + getCorrectAudioFormat(audioFormat);

		if(vendor != null)
		{
			URL += "&vendor=" + vendor.trim();
		}

		if(additionalParams != null)
		{
			// Appended as-is after trimming, so the caller must supply the leading "&".
			URL += additionalParams.trim();
		}

		return URL;
	}

	private static VocalizeEnum.TtsAudioFormat getCorrectAudioFormat(VocalizeEnum.TtsAudioFormat audioFormat)
	{
		if((audioFormat == null) || audioFormat.equals(VocalizeEnum.TtsAudioFormat.DEFAULT))
		{
			// Null or DEFAULT resolves by device: API level 15 and above gets PCM_SIGNED, and
			// older devices, such as API 14, get ULAW.
			audioFormat = (Build.VERSION.SDK_INT >= 15) ? VocalizeEnum.TtsAudioFormat.PCM_SIGNED : VocalizeEnum.TtsAudioFormat.ULAW;
		}
		
		return audioFormat;
	}

	/** Returns the base string without the ending text value **/
	private static String getBaseUrl(ServerAuthentication serverAuthentication)
	{
		// The server comes from the TTS instance, while the session ID is resolved through the
		// SPEECH instance.
		return serverAuthentication.getServer(ServerAuthentication.ServerInstance.TTS) + "/speechserver/texttospeech?account_session=" + serverAuthentication.getSessionID() + "&text=";
	};

	public void play()
	{
		if(mediaPlayer != null)
		{
			mediaPlayer.start();
		}
		else if (_callback != null)
		{
			_callback.onTextToSpeechError(this, new Me3SDKException(VocalizeEnum.CallType.TTS_PLAY, "Audio player is null"));
		}
	}

	public void close()
	{
		if(mediaPlayer != null)
		{
			mediaPlayer.release();
			// After close, play reports "Audio player is null" through the callback instead of
			// starting.
			mediaPlayer = null;
		}
	}

	public void reload()
	{
		if(mediaPlayer != null)
		{
			mediaPlayer.reset();
		}
		loadMedia();
	}

	public void setText(String text)
	{
		// Adding 6 skips the "&text=" marker. For "...&text=hi&audioFormat=ULAW", startIndex
		// points at "h" and endIndex at "&audioFormat=", so only "hi" is replaced.
		int startIndex = URL.indexOf("&text=") + 6;
		int endIndex = URL.indexOf("&audioFormat=", startIndex);

		String encodedText = URLEncoder.encode(text == null ? "" : text);
		encodedText = com.cytezo.sdk.util.URLEncoder.EncodeURLParm(encodedText, true);
	
		this.URL = URL.substring(0, startIndex) + encodedText + URL.substring(endIndex);
		
		_text = text;
		loadMedia();
	}

	public String getText()
	{
		return _text;
	}

	public VocalizeEnum.TtsAudioFormat getAudioFormat()
	{
		return _audioFormat;
	}

	public void setAudioFormat(VocalizeEnum.TtsAudioFormat audioFormat)
	{
		int startIndex = URL.indexOf("&audioFormat=");
		
		// 13 is the length of "&audioFormat=". Everything after the old format value is dropped,
		// including vendor and extra parameters.
		URL = URL.substring(0, startIndex + 13) + getCorrectAudioFormat(audioFormat);
		_audioFormat = audioFormat;
		loadMedia();
	}
	
	private void loadMedia()
	{
		// Each load writes its own private file, so loads do not overwrite each other's audio.
		final int loadId = _loadCounter.incrementAndGet();
		// Recorded before the thread starts, so a later call supersedes this load even if this
		// download finishes last.
		_latestLoad = loadId;
		final String fileName = "speech" + loadId + ".wav";
		// Captured now, so later URL edits do not change this download.
		final String baseRequestUrl = URL;

		// Download in a Background Thread
		Thread downloadThread = new Thread(
		new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String requestUrl = baseRequestUrl;
					if((requestUrl != null) && !requestUrl.startsWith("http"))
					{
						requestUrl = "https://" + requestUrl;
					}

					URL url = new URL(requestUrl);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					FileOutputStream fos = null;
					InputStream inputStream = null;
					try
					{
						// Read timeout of 2000 ms; the connect timeout stays at the platform
						// default.
						urlConnection.setReadTimeout(2000);
						urlConnection.setDoInput(true);
						urlConnection.connect();
						fos = _activity.openFileOutput(fileName, Context.MODE_PRIVATE);

						// Download and write audio to file
						inputStream = urlConnection.getInputStream();
						byte[] buffer = new byte[256];
						for(int bytesRead = inputStream.read(buffer); bytesRead != -1; bytesRead = inputStream.read(buffer))
						{
							// A short read writes only bytesRead bytes; a full read writes the
							// whole 256-byte buffer.
							if(bytesRead < buffer.length)
							{
								fos.write(buffer, 0, bytesRead);
							}
							else
							{
								fos.write(buffer);
							}
						}
					}
					finally
					{
						if(fos != null) fos.close();
						if(inputStream != null) inputStream.close();
						urlConnection.disconnect();
					}

					if(_activity != null)
					{
						_activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// A stale load discards its file without touching the player, so
								// after several quick setText calls only the last text plays.
								if(loadId != _latestLoad)
								{
									// A newer load has replaced this one.
									_activity.deleteFile(fileName);
									return;
								}
								try
								{
									// Prepare Audio Player for playback.
									FileInputStream fis = _activity.openFileInput(fileName);
									try
									{
										mediaPlayer.reset();
										mediaPlayer.setDataSource(fis.getFD());
									}
									finally
									{
										fis.close();
										// The file is closed and deleted whether or not
										// setDataSource succeeds.
										_activity.deleteFile(fileName);
									}

									mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

									// Completion arrives through the OnPreparedListener set in the
									// constructor, which calls onPrepared.
									mediaPlayer.prepareAsync();
								}
								catch(Exception e)
								{
									if(_callback != null) _callback.onTextToSpeechError(TextToSpeech.this, new Me3SDKException(VocalizeEnum.CallType.TTS_PREPARE, e));
									(new Logger()).doLogError(e);
								}
							}
						});
					}
				}
				catch(final Exception e)
				{
					// A failed download deletes the partial file and reports a TTS_PREPARE error
					// on the UI thread. Without an activity, the failure is only logged.
					if(_activity != null) _activity.deleteFile(fileName);
					if((_activity != null) && (_callback != null))
					{
						_activity.runOnUiThread
						(
							new Runnable()
							{
								@Override
								public void run()
								{
									_callback.onTextToSpeechError(TextToSpeech.this, new Me3SDKException(VocalizeEnum.CallType.TTS_PREPARE, e));
								}
							}
						);
					}
					(new Logger()).doLogError(e);
				}
			}
		});
		
		downloadThread.start();
	}

	private void onPrepared()
	{
		// Without a callback the audio plays automatically; with one, the caller decides when to
		// call play.
		if(_callback == null)
		{
			play();
		}
		else
		{
			_callback.onTextToSpeechPrepared(this);
		}
	}

	private void onCompleted()
	{
		if(_callback == null)
		{
			// Without a callback nothing else controls the player, so release it here
			close();
		}
		else
		{
			// The player is kept, so the caller can play again, reload or close it.
			_callback.onTextToSpeechComplete(this);
		}
	}
}
