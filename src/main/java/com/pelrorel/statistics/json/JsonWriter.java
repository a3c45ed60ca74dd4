package com.pelrorel.statistics.json;

import java.io.Writer;

// 流式Json写入, 由Gson实现
public class JsonWriter extends com.google.gson.stream.JsonWriter {

	public JsonWriter(Writer out) {
		super(out);
	}
}
