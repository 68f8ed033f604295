package com.example.parkiti

/**
 * Retrofit needs the trailing slash to resolve relative paths like index.php.
 */
const val API_URL = "https://service.example/api/"

const val ADMIN_URL = "https://service.example/admin/"
