/*
 * Stores optional authorization request parameters keyed by PARAM_KEY, and each key carries a TYPE
 * that decides whether it holds a String or a Bundle. The typed setters reject a value of the
 * wrong type with IllegalArgumentException, and the typed getters throw
 * UnsupportedOperationException for a mismatched key. A key that was never set reads as null.
 */
package com.ralverio.companionutil;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class CompanionUtilAuthorizationCustomParams {

	/**
	 * 設定項目の型
	 *
	 */
	enum TYPE {
		STRING,
		BUNDLE,
	};

	/**
	 * 設定項目
	 */
	public enum PARAM_KEY {
		/**
		 *	スコープ(scope)<br>
		 * 最大256文字。
		 */
		SCOPE(TYPE.STRING),

		/**
		 *	追加リダイレクトURI付与パラメータ(additional_redirect_uri_params)<br>
		 * （例）CompanionUtilAuthorizationCustomParams#setParam(
		 * 	CompanionUtilAuthorizationCustomParams.PARAM_KEY.ADDITIONAL_REDIRECT_URI_PARAMS,
		 * 	"key=value&key2=value2&key3=value3");
		 */
		ADDITIONAL_REDIRECT_URI_PARAMS(TYPE.STRING),
		/**
		 * 外部サービス種別(service_entity)
		 */
		SERVICE_ENTITY(TYPE.STRING),

		/**
		 * 拡張パラメータ(extra_query)
		 */
		EXTRA_QUERIES(TYPE.BUNDLE);

		/**
		 * Decides which setParam overload and which getter the key accepts.
		 */
		private TYPE mType;

		private PARAM_KEY(TYPE type) {
			mType = type;
		}
	};

	private Map<PARAM_KEY, Object> paramValues = null;

	public CompanionUtilAuthorizationCustomParams() {
		initialize();
	}

	/**
	 * 設定値をすべて消去する。
	 */
	public void eraseAllParams() {
		initialize();
	}

	public Bundle getBundleParam(PARAM_KEY key) {
		if (TYPE.BUNDLE != key.mType) {
			throw new UnsupportedOperationException("Can not get Bundle:" + key.name());
		}
		return (Bundle)paramValues.get(key);
	}

	public String getStringParam(PARAM_KEY key) {
		if (TYPE.STRING != key.mType) {
			throw new UnsupportedOperationException("Can not get String:" + key.name());
		}
		return (String)paramValues.get(key);
	}

	/**
	 * 初期化。<br>
	 * Mapをnewで定義し直す。
	 */
	void initialize() {
		paramValues = new HashMap<PARAM_KEY, Object>();
	}

	/**
	 * オブジェクトのコピーを行う。
	 * (浅いコピー)
	 * @param obj
	 */
	void set(CompanionUtilAuthorizationCustomParams obj) {

		// A null argument leaves this object unchanged.
		if (obj != null) {
			initialize();

			// Shares the other object's map, so later setParam calls on either object are seen by
			// both, until one of them calls eraseAllParams and so gets a new map of its own.
			paramValues = obj.paramValues;
		}
	}

	/**
	 * 設定項目を設定する。
	 * @param key 設定項目
	 * @param value 設定値
	 * @throws IllegalArgumentException
	 *     指定したkeyとvalueのTypeが異なる場合に発生。
	 */
	public void setParam(PARAM_KEY key, Bundle value) throws IllegalArgumentException {
		if (TYPE.BUNDLE != key.mType) {
			throw new IllegalArgumentException("Value type invalid");
		}

		paramValues.put(key, value);
	}

	public void setParam(PARAM_KEY key, String value) throws IllegalArgumentException {
		if (TYPE.STRING != key.mType) {
			throw new IllegalArgumentException("Value type invalid");
		}

		// SCOPE values of up to 256 characters are accepted; a null SCOPE value throws
		// NullPointerException at the length call.
		if ((PARAM_KEY.SCOPE == key)
				&& (value.length() > 256) ){
			throw new IllegalArgumentException("scope is too long");
		}

		paramValues.put(key, value);
	}
}
