/*
 * Gson request body carrying a contact name, email and message. Lombok fluent accessors make
 * setters like name(value) return this, so calls chain.
 */
package com.obrazo.networking.beans.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class ContactRequestModel {
    @SerializedName("name")
    @Expose
    String name;

    @SerializedName("email")
    @Expose
    String email;

    @SerializedName("message")
    @Expose
    String message;
}
