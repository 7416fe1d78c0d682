1.0,0,d41d8cd98f00b204e9800998ecf8427e,https://updates.example/loc/admin/up/app.apk
