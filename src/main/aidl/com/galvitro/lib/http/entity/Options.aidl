package com.galvitro.lib.http.entity;

parcelable Options;
