/*
 * Builds a long-lived alert holding the game's about text, rules and key map in Turkish, and makes
 * it the current screen of the given display; the class cannot be instantiated and offers only
 * this static method.
 */
package tetris;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

public final class AboutAlert
{
	private AboutAlert(){}

	public static void showAbout(Display display)
	{
		Alert alert = new Alert("Super Tetris Hakkında.");
		// FOREVER keeps the alert up until the user dismisses it, which suits the long help text.
		alert.setTimeout(Alert.FOREVER);
		alert.setString("Super Tetris! Copyright (c) 2011 EXAMPLESOFT Tüm Hakları Saklıdır.\n\nNasıl Oynanır?\n\nEkranda aşağı düşen renkli plakaları sırayla dizmelisiniz.  Plakaların aynı renk olan parçalarını birbirine ardışık halde dizmelisiniz.  3 ya da daha fazla aynı renkte plaka parçasını yanyana getirdiğinizde, plakalar yok edilecektir. Yok ettiğiniz plakaların sayısına göre puan kazanacaksınız. 2 tuşuna basarak plakaların yönlerini değiştirebilirsiniz. Plakaların yönlerini değiştirmek için 5 tuşuna basın. Plakalar ekranı kapladığı zaman oyun sona erecektir.\n\nTuşlar\n\nPlakaların renk dizilimini değiştirmek için 5 tuşuna basın.\n\nPlakaların yönlerini değiştirmek için 2 tuşuna basın.\n\nPlakaları daha hızlı düşürmek için 8 tuşuna basın.\n\nPlakaları sola çekmek için 4 tuşuna basın.\n\nPlakaları sağa çekmek için 6 tuşuna basın.\n\nOyun sona erdiğinde Yeni Oyun'a basıp tekrar oynayabilirsiniz.\n\nOyundan çıkmak için Çıkış'a basın.\n\nOyunu durdurmak için Durdur'a basın. Oyunu durdurduğunuzda yardım ekranını göreceksiniz.\n\n");

		// With no next screen given, MIDP returns to the screen that was current before the alert
		// once it is dismissed.
		display.setCurrent(alert);
	}
}
