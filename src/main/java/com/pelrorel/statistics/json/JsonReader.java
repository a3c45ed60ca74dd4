package com.pelrorel.statistics.json;

import java.io.Reader;

// 流式Json读取, 由Gson实现
public class JsonReader extends com.google.gson.stream.JsonReader {

	public JsonReader(Reader in) {
		super(in);
	}
}
