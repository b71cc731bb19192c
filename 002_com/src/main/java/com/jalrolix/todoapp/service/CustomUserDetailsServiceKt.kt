package com.jalrolix.todoapp.service
