package com.galvitro.lib.http.entity;

parcelable ConnectOscApiStatus;
