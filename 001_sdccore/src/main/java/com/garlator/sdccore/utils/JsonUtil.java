package com.garlator.sdccore.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Gson builders that read and write java.time values as ISO-8601 text. Call create() on them;
 * do not register anything more on these shared builders.
 */
public class JsonUtil {

	public static final GsonBuilder gsonBuilderWithZonedDtDeser = new GsonBuilder()
			.registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeAdapter());

	public static final GsonBuilder gsonBuilderWithLocalDtDeser = new GsonBuilder()
			.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter());

	/**
	 * Reads a date-time with offset or zone; one without (also with a space for the 'T' or with
	 * fractions of a second) is taken in the system zone. Writes ISO with offset.
	 */
	private static class ZonedDateTimeAdapter implements JsonSerializer<ZonedDateTime>, JsonDeserializer<ZonedDateTime> {
		@Override
		public ZonedDateTime deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
			String text = json.getAsString();
			ZonedDateTime value = DateTimeUtil.stringToZonedDateTime(text, ZoneId.systemDefault());
			if (value != null) {
				return value;
			}
			try {
				return LocalDateTime.parse(text.replace(' ', 'T')).atZone(ZoneId.systemDefault());
			} catch (DateTimeParseException e) {
				throw new JsonParseException("Not a date-time: " + text, e);
			}
		}

		@Override
		public JsonElement serialize(ZonedDateTime value, Type type, JsonSerializationContext context) {
			return new JsonPrimitive(value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		}
	}

	/**
	 * Reads a local date-time ('T' or space); one with an offset keeps its local part. Writes ISO.
	 */
	private static class LocalDateTimeAdapter implements JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {
		@Override
		public LocalDateTime deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
			String text = json.getAsString();
			try {
				return LocalDateTime.parse(text.replace(' ', 'T'));
			} catch (DateTimeParseException e) {
				ZonedDateTime zoned = DateTimeUtil.stringToZonedDateTime(text, ZoneId.systemDefault());
				if (zoned == null) {
					throw new JsonParseException("Not a date-time: " + text, e);
				}
				return zoned.toLocalDateTime();
			}
		}

		@Override
		public JsonElement serialize(LocalDateTime value, Type type, JsonSerializationContext context) {
			return new JsonPrimitive(value.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
		}
	}
}
