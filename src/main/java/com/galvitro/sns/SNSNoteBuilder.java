/*
 * Builds a caption by appending each hashtag after a single space; an empty hashtag list returns
 * the note unchanged.
 */
package com.galvitro.sns;

import java.util.List;

public class SNSNoteBuilder {

	public static String makeForFacebookVideo(String note, List<String> hashtags) {
		StringBuilder builder = new StringBuilder(note);
		for (String hashtag : hashtags) {
			builder.append(" ").append(hashtag);
		}
		return builder.toString();
	}
}
