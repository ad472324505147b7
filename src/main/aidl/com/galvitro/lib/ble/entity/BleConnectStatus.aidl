package com.galvitro.lib.ble.entity;

parcelable BleConnectStatus;
