package com.milevex.cloudmanager.user.voice.voiceprint
