package smpo.server.factory;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingException;
import com.google.firebase.messaging.Message;
import com.google.firebase.messaging.Notification;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.interfaces.IPushDevice;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.primitives.PushDevice;

/**
 * Сервис уведомлений на мобильные телефоны
 */
public class PushNotifications {
	/** Ответы Firebase о том, что токен неизвестен или неверен */
	private static final List<String> TOKEN_ERRORS = Arrays.asList("registration-token-not-registered", "invalid-argument");

	/**
	 * Built when the class is first used, and loads the apps once from the conf directory.
	 */
	private final static PushNotifications instance = new PushNotifications();

	/** Приложения Firebase */
	Map<String, FirebaseApp> apps = new ConcurrentHashMap<>();

	/**
	 * Экземпляр класса
	 * @return  Объект класса
	 */
	public static PushNotifications getInstance(){
		return instance;
	}

	/**
	 * Конструктор класса
	 */
	public PushNotifications(){
		try {
			String path = Toolbox.getWorkingDir() + File.separatorChar + "conf";
			// list() returns null when the directory is missing. The resulting exception is caught
			// below and no apps are loaded.
			String[] fileNames = (new File(path)).list();
			for(String name : fileNames){
				// Substring match, so any name containing ".json" is tried.
				if (name.contains(".json")) {
					// Each file fails on its own, and the other files still load.
					Log.log("tr-CustomerAccount", "PushNotifications").info("Инициализация сервиса пуш уведомлений из " + name);
					try (FileInputStream appData = new FileInputStream(new File(path + File.separatorChar + name))) {

						String dbURL = "";
						switch (name){
							case "test.json":
								dbURL = "https://push-db-one.example";
								break;
							case "lk.json":
								dbURL = "https://push-db-two.example";
								break;
							case "lk-ios.json":
								dbURL = "https://push-db-three.example";
						}

						FirebaseOptions options = new FirebaseOptions.Builder()
								.setCredentials(GoogleCredentials.fromStream(appData))
								.setDatabaseUrl(dbURL)
								.build();
						// The file name doubles as the app name. FirebaseApp rejects a second app
						// with the same name, so a second PushNotifications logs an error for each
						// file.
						FirebaseApp firebaseApp = FirebaseApp.initializeApp(options, name);
						apps.put(name, firebaseApp);
					}
					catch (Exception ex) {
						Log.log("tr-CustomerAccount", "PushNotifications").error(ex, ex);
					}
				}
			}
		}
		catch(Exception ex){
			Log.log("tr-CustomerAccount", "PushNotifications").error(ex, ex);
		}
	}

	/**
	 * Отправка уведомления на мобильные телефоны ответственного
	 * @param respID  Id ответственного
	 * @param title  Заголовок
	 * @param body  Текст сообщения
	 */
	public void sendMessage(Long respID, String title, String body){
		try {
			// Each device is tried against every loaded app, and one acceptance is enough.
			for(IPushDevice pd : GuardFactory.getInstance().getResponsible(respID).getPushDevices()){
				try {
					if (pd.isEnabled()){
						boolean sent = false;
						boolean rejected = false;

						for(String name : apps.keySet()){
							try {
								FirebaseApp fapp = apps.get(name);
								Message message;
								// The "test.json" app gets a notification payload. All others get
								// data-only "title" and "body" keys.
								if (name.equals("test.json")){
									message = makeWebLKMessage(title, body, pd.getToken());
								}
								else{
									message = makeEGMessage(title, body, pd.getToken());
								}
								FirebaseMessaging.getInstance(fapp).send(message);
								Log.log("tr-CustomerAccount", "PushNotifications").info("RespID: " + respID + ", Sent message: " + title + ":" + body);
								sent = true;
							}
							catch(FirebaseMessagingException | IllegalArgumentException ex){
								Log.log("tr-CustomerAccount", "PushNotifications").error(ex);
								// Only a token that cannot be sent to, or that an app calls unknown or invalid, speaks against it
								if (!(ex instanceof FirebaseMessagingException) || TOKEN_ERRORS.contains(((FirebaseMessagingException) ex).getErrorCode())){
									rejected = true;
								}
							}
						}

						// No app accepted the token and an app rejected it, so the device is marked
						// deleted and disabled and then saved. With no apps loaded or only outages,
						// the device is kept.
						if (!sent && rejected){
							Log.log("tr-CustomerAccount", "PushNotifications").info("Ошибка передачи. Удаление телефона для пушей: " + pd.getID());
							pd.setDeleted(true);
							pd.setEnabled(false);
							((PushDevice)pd).update();
						}
					}
				}
				catch(Exception ex){
					// A failure on one device, including the cast to PushDevice, does not stop the
					// others.
					Log.log("tr-CustomerAccount", "PushNotifications").error(ex);
				}
			}
		}
		catch(Exception ex){
			Log.log("tr-CustomerAccount", "PushNotifications").error(ex);
		}
	}

	private Message makeWebLKMessage(String title, String body, String token){
		return Message.builder()
				.setNotification(new Notification(title, body))
				.setToken(token)
				.build();
	}

	private Message makeEGMessage(String title, String body, String token){
		return Message.builder()
				.putData("title", title)
				.putData("body", body)
				.setToken(token)
				.build();
	}
}
