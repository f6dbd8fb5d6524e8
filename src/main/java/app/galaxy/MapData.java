/*
 * Holds every interface text in one array indexed by the int ids declared here, plus the default
 * smile names and the tag choices. The static initializer registers the class with Static and then
 * calls cinitclone to build all the tables. Readers then go through getText, or through the
 * aliases getString, text and lookup, which all return the same array slot. The tag helpers rely
 * on tagLabels and tagValues being parallel arrays, so a label and its stored value share an
 * index.
 */
package app.galaxy;

import app.Static;

/**
 * The interface texts (Russian), the default smile names and the tag choices. Every id below is an
 * index into texts; getText, getString, text and lookup all read it. cinitclone fills the tables.
 */
public final class MapData {
	/**
	 * The ids run without gaps from 0 to 86 and each is a slot in the 87-entry array built by
	 * cinitclone. A new id must take the next number and needs that array size raised, or its
	 * assignment throws.
	 */
	public static final int LABEL_AUTO_CONNECT = 0;
	public static final int LABEL_SHOW_TIMES = 1;
	public static final int LABEL_VIBRATE = 2;
	public static final int LABEL_NOTIFY = 3;
	public static final int LABEL_AUTO_SCROLL = 4;
	public static final int LABEL_SIZE = 5;
	public static final int LABEL_SOUND = 6;
	public static final int LABEL_HINTS = 7;
	public static final int LABEL_TAG = 8;
	public static final int LABEL_TIMESTAMPS = 9;
	public static final int LABEL_ALERT = 10;
	public static final int LABEL_PAGE_SIZE = 11;
	public static final int LABEL_CHAT_FRAME = 12;
	public static final int LABEL_MODE = 13;
	public static final int LABEL_RINGS = 14;
	public static final int LABEL_RECONNECT = 15;
	public static final int LABEL_LOOP = 16;
	public static final int LABEL_COMPACT_VIEW = 17;
	public static final int LABEL_CACHE = 18;
	public static final int LABEL_AUTO_SAVE = 19;
	public static final int LABEL_INVERT = 20;
	public static final int LABEL_RETRY = 21;
	public static final int LABEL_WRAP = 22;
	public static final int LABEL_LEVEL = 23;
	public static final int LABEL_CLEAR_CACHE = 24;
	public static final int LABEL_HELP = 25;
	public static final int LABEL_END_SESSION = 26;
	public static final int LABEL_LOGIN = 27;
	public static final int LABEL_PROFILE = 28;
	public static final int LABEL_CHANGE_PROFILE = 29;
	/**
	 * Ids 30 to 40 are the values a settings row can show, as opposed to the row labels above
	 * them.
	 */
	public static final int OPTION_OFF = 30;
	public static final int OPTION_ON = 31;
	public static final int OPTION_SIZE_SMALL = 32;
	public static final int OPTION_SIZE_LARGE = 33;
	public static final int OPTION_HIDDEN = 34;
	public static final int OPTION_SHOWN = 35;
	public static final int OPTION_MODE_ALT = 36;
	public static final int OPTION_MODE_DEFAULT = 37;
	public static final int OPTION_LEVEL_LOW = 38;
	public static final int OPTION_LEVEL_MEDIUM = 39;
	public static final int OPTION_LEVEL_HIGH = 40;
	public static final int TITLE_SETTINGS = 41;
	public static final int TEXT_HELP_PREFIX = 42;
	public static final int TEXT_BACK = 43;
	public static final int TEXT_CANCEL = 44;
	public static final int TEXT_YES = 45;
	public static final int TEXT_NO = 46;
	public static final int LOADING = 47;
	public static final int SYSTEM_ERROR = 48;
	public static final int ERROR_1046 = 49;
	public static final int ERROR_1035 = 50;
	public static final int ERROR_1035_OVI = 51;
	public static final int ERROR_TITLE = 52;
	public static final int CONNECTION_ERROR = 53;
	/**
	 * These ids keep their numbered names as they stand. Several of them map to the same word as
	 * another id: txtRightCommon, backLabel and backText all hold the same text as TEXT_BACK.
	 */
	public static final int txtRightCommon = 54;
	public static final int txtRightType6 = 55;
	public static final int txtRightType11 = 56;
	public static final int txtRightType18 = 57;
	public static final int txtRightType19 = 58;
	public static final int txtLeftType3 = 59;
	public static final int txtLeftType4 = 60;
	public static final int txtLeftType5 = 61;
	public static final int txtLeftType6 = 62;
	public static final int txtLeftType8 = 63;
	public static final int txtLeftType9 = 64;
	public static final int txtLeftType12 = 65;
	public static final int txtLeftType14 = 66;
	public static final int txtLeftType15 = 67;
	public static final int txtLeftType16 = 68;
	public static final int txtLeftType19 = 69;
	public static final int caretLabel = 70;
	public static final int backLabel = 71;
	public static final int pasteLabel = 72;
	public static final int linkTitle = 73;
	public static final int linkTarget = 74;
	public static final int renameTitle = 75;
	public static final int idleText = 76;
	public static final int historyText = 77;
	public static final int backText = 78;
	public static final int smilesTitle = 79;
	public static final int oviKey = 80;
	public static final int statusTitle = 81;
	public static final int actionsTitle = 82;
	public static final int newProfile = 83;
	public static final int extraKeys = 84;
	public static final int pressLeftKey = 85;
	public static final int pressRightKey = 86;

	/** the text of each id */
	public static String[] texts;
	/** default smile names, in the order of BrainController.smileIds */
	public static String[] smiles;
	/** tag choices: labels shown in the settings row, and the values stored in GameSettings.tag */
	public static String[] tagLabels;
	/**
	 * Parallel to tagLabels: the label at index i is shown for the value at index i. indexOfTag
	 * and tagAt both depend on the two arrays having equal length.
	 */
	public static String[] tagValues;

	static {
		// Registration comes first, then the tables are filled, so any static access that triggers
		// class initialization finds texts, smiles and the tag arrays already set.
		Static.regClass(38);
		cinitclone();
	}

	/**
	 * Any id outside 0 to 86 throws ArrayIndexOutOfBoundsException. Every declared id is assigned
	 * in cinitclone, so no declared id yields null.
	 */
	public static String getText(int id) {
		return texts[id];
	}

	/**
	 * Same lookup as getText with no extra handling; text and lookup below behave the same way.
	 */
	public static String getString(int id) {
		return getText(id);
	}

	public static String text(int id) {
		return getText(id);
	}

	public static String lookup(int id) {
		return getText(id);
	}

	/**
	 * Returns the shared array itself, not a copy, so a caller that writes into it changes the
	 * names every other reader sees.
	 */
	public static String[] smileNames() {
		return smiles;
	}

	/** the words that name the smile at position pos of BrainController.smileIds: its default name */
	public static String[] aliases(int pos) {
		// Builds a new one-element array on each call. The smiles table holds 47 names, so pos
		// must be 0 to 46 or the call throws.
		return new String[] { smiles[pos] };
	}

	/** the labels of the tag choices; the stored value does not change the list */
	public static String[] tagChoices(String current) {
		// The argument is ignored; every call returns the same shared label array.
		return tagLabels;
	}

	/** position of a stored tag value among the choices, 0 when it is not one of them */
	public static int indexOfTag(String value) {
		// Linear scan over the stored values. A null argument never matches, because equals is
		// called on the array element, so it falls through to 0. With the single-entry table,
		// every argument gives 0.
		for (int i = 0; i < tagValues.length; i++) {
			if (tagValues[i].equals(value))
				return i;
		}
		// 0 doubles as "not found", so an unknown stored value cannot be told apart from the first
		// choice.
		return 0;
	}

	public static String tagAt(int index) {
		// There is no range check: an index at or beyond tagValues.length throws, and with one
		// entry only 0 is valid.
		return tagValues[index];
	}

	public static void cinitclone() {
		// Size 87 is the highest id, 86, plus one.
		String[] t = new String[87];
		// Each settings label names what its row edits (see GameSettings.attachScreen/applyItems).
		t[LABEL_AUTO_CONNECT] = "Автовход";
		t[LABEL_SHOW_TIMES] = "Время сообщений";
		t[LABEL_VIBRATE] = "Вибрация";
		t[LABEL_NOTIFY] = "Уведомления";
		t[LABEL_AUTO_SCROLL] = "Держать связь";
		t[LABEL_SIZE] = "Масштаб";
		t[LABEL_SOUND] = "Звук";
		t[LABEL_HINTS] = "Подсказки";
		t[LABEL_TAG] = "Метка";
		t[LABEL_TIMESTAMPS] = "Быстрый режим";
		t[LABEL_ALERT] = "Оповещения";
		t[LABEL_PAGE_SIZE] = "Сообщений в чате";
		t[LABEL_CHAT_FRAME] = "Рамка чата";
		t[LABEL_MODE] = "Режим";
		t[LABEL_RINGS] = "Кольца";
		t[LABEL_RECONNECT] = "Переподключиться";
		t[LABEL_LOOP] = "Повтор мелодии";
		t[LABEL_COMPACT_VIEW] = "Компактный вид";
		t[LABEL_CACHE] = "Кэш картинок";
		t[LABEL_AUTO_SAVE] = "Автосохранение";
		t[LABEL_INVERT] = "Обратная прокрутка";
		t[LABEL_RETRY] = "Повтор соединения";
		t[LABEL_WRAP] = "Перенос строк";
		t[LABEL_LEVEL] = "Уровень";
		t[LABEL_CLEAR_CACHE] = "Очистить кэш";
		t[LABEL_HELP] = "Советы";
		t[LABEL_END_SESSION] = "Завершить сеанс";
		t[LABEL_LOGIN] = "Вход";
		t[LABEL_PROFILE] = "Профиль";
		t[LABEL_CHANGE_PROFILE] = "Сменить профиль";
		t[OPTION_OFF] = "Выкл";
		t[OPTION_ON] = "Вкл";
		t[OPTION_SIZE_SMALL] = "Малый";
		t[OPTION_SIZE_LARGE] = "Большой";
		t[OPTION_HIDDEN] = "Скрыта";
		t[OPTION_SHOWN] = "Видна";
		t[OPTION_MODE_ALT] = "Другой";
		t[OPTION_MODE_DEFAULT] = "Обычный";
		t[OPTION_LEVEL_LOW] = "Низкий";
		t[OPTION_LEVEL_MEDIUM] = "Средний";
		t[OPTION_LEVEL_HIGH] = "Высокий";
		t[TITLE_SETTINGS] = "Настройки";
		t[TEXT_HELP_PREFIX] = "Подождите";
		t[TEXT_BACK] = "Назад";
		t[TEXT_CANCEL] = "Отмена";
		t[TEXT_YES] = "Да";
		t[TEXT_NO] = "Нет";
		t[LOADING] = "Загрузка";
		t[SYSTEM_ERROR] = "Системная ошибка";
		t[ERROR_1046] = "Сервер недоступен, попробуйте позже";
		// SceneManager compares the server's text for code 1035 with this one.
		t[ERROR_1035] = "Функция недоступна";
		t[ERROR_1035_OVI] = "Функция недоступна в этой версии";
		t[ERROR_TITLE] = "Ошибка";
		t[CONNECTION_ERROR] = "Ошибка связи";
		t[txtRightCommon] = "Назад";
		t[txtRightType6] = "Отмена";
		t[txtRightType11] = "Выход";
		t[txtRightType18] = "Закрыть";
		t[txtRightType19] = "Нет";
		t[txtLeftType3] = "Выбрать";
		t[txtLeftType4] = "Меню";
		t[txtLeftType5] = "Отправить";
		t[txtLeftType6] = "Сохранить";
		t[txtLeftType8] = "Войти";
		t[txtLeftType9] = "Далее";
		t[txtLeftType12] = "Открыть";
		t[txtLeftType14] = "Написать";
		t[txtLeftType15] = "Ответить";
		t[txtLeftType16] = "Изменить";
		t[txtLeftType19] = "Да";
		t[caretLabel] = "Смайлы";
		t[backLabel] = "Назад";
		t[pasteLabel] = "Вставить";
		t[linkTitle] = "Браузер";
		t[linkTarget] = "browser";
		t[renameTitle] = "Новое имя";
		t[idleText] = "Нет активности с";
		t[historyText] = "История";
		t[backText] = "Назад";
		t[smilesTitle] = "Смайлы";
		t[oviKey] = "ovi";
		t[statusTitle] = "Статус";
		t[actionsTitle] = "Действия";
		t[newProfile] = "Новый профиль";
		t[extraKeys] = "Доп. клавиши";
		t[pressLeftKey] = "Нажмите клавишу левой команды";
		t[pressRightKey] = "Нажмите клавишу правой команды";
		// texts is assigned only after every slot is set. Calling cinitclone again replaces all
		// the arrays rather than editing them in place, so references taken earlier keep the old
		// contents.
		texts = t;
		// The order here must follow BrainController.smileIds, because aliases and smileNames are
		// read by position.
		smiles = new String[] { "Смайл 1017", "Смайл 1018", "Улыбка", "Ухмылка", "Смех", "Язык",
				"Смайл 1007", "Грусть", "Удивление", "Равнодушие", "Сомнение", "Досада", "Недоумение",
				"Обида", "Злость", "Чертёнок", "Радость", "Смайл 1065", "Смайл 1022", "Смайл 1040",
				"Крутой", "Смайл 1042", "Смайл 1045", "Смайл 1025", "Смайл 1024", "Смайл 1044",
				"Смайл 1026", "Смайл 1027", "Смайл 1043", "Смайл 1058", "Смайл 1039", "Смайл 1061",
				"Смайл 1028", "Смайл 1029", "Смайл 1030", "Смайл 1031", "Смайл 1063", "Смайл 1062",
				"Смайл 1064", "Смайл 1036", "Смайл 1019", "Смайл 1060", "Смайл 1033", "Смайл 1034",
				"Смайл 1035", "Смайл 1037", "Смайл 1038" };
		// A single label and value pair, so the settings row offers one choice and indexOfTag
		// always maps to index 0.
		tagLabels = new String[] { "Нет" };
		tagValues = new String[] { "" };
	}
}
