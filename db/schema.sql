-- Tables and columns that the chat's SQL reads and writes (table prefix empty).
-- Create with: mariadb -uroot -e 'create database if not exists visichat' && mariadb -uroot visichat < db/schema.sql

CREATE TABLE IF NOT EXISTS setting (
    set_property VARCHAR(100) NOT NULL PRIMARY KEY,
    set_value TEXT
);

CREATE TABLE IF NOT EXISTS members (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(100) NOT NULL,
    passmd5 VARCHAR(100) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS members_info (
    visi_chat_user_id INT NOT NULL PRIMARY KEY,
    visi_chat_picture VARCHAR(255) NOT NULL DEFAULT '',
    visi_chat_gender VARCHAR(10) NOT NULL DEFAULT '',
    visi_chat_paid_user VARCHAR(50) NOT NULL DEFAULT '',
    visi_chat_country VARCHAR(100) NOT NULL DEFAULT '',
    visi_chat_state VARCHAR(100) NOT NULL DEFAULT '',
    visi_chat_city VARCHAR(100) NOT NULL DEFAULT '',
    visi_chat_marital_status VARCHAR(50) NOT NULL DEFAULT '',
    visi_chat_about TEXT,
    visi_chat_credits FLOAT NOT NULL DEFAULT 0,
    visi_chat_user_banned TINYINT NOT NULL DEFAULT 0,
    visi_chat_timely_ban BIGINT NOT NULL DEFAULT 0,
    visi_chat_email_verified VARCHAR(10) DEFAULT NULL,
    visi_chat_is_mod INT NOT NULL DEFAULT 0,
    visi_chat_expire BIGINT DEFAULT NULL,
    visi_chat_invisible VARCHAR(10) NOT NULL DEFAULT '0',
    visi_chat_allow_invisible VARCHAR(10) NOT NULL DEFAULT '0',
    visi_chat_online_sec BIGINT DEFAULT NULL,
    visi_chat_last_online VARCHAR(20) DEFAULT NULL,
    visi_chat_salt VARCHAR(20) NOT NULL DEFAULT '',
    visi_chat_user_ip VARCHAR(100) NOT NULL DEFAULT '',
    visi_chat_is_online TINYINT NOT NULL DEFAULT 0,
    visi_chat_login_time BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS online_users (
    visi_online_userid INT NOT NULL DEFAULT 0,
    visi_online_username VARCHAR(100) NOT NULL DEFAULT '',
    visi_online_login_time DOUBLE NOT NULL DEFAULT 0,
    visi_online_salt VARCHAR(20) NOT NULL DEFAULT '',
    visi_client_id VARCHAR(50) NOT NULL DEFAULT '',
    visi_room_id INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS rooms (
    room_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    room_name VARCHAR(100) NOT NULL DEFAULT '',
    room_capacity INT DEFAULT NULL,
    room_cam VARCHAR(10) DEFAULT NULL,
    room_voice VARCHAR(10) DEFAULT NULL,
    room_draw VARCHAR(10) DEFAULT NULL,
    room_premium VARCHAR(10) DEFAULT NULL,
    room_key VARCHAR(100) DEFAULT NULL,
    room_adult VARCHAR(10) DEFAULT NULL,
    room_creator VARCHAR(50) NOT NULL DEFAULT '0',
    room_type VARCHAR(10) NOT NULL DEFAULT 'n',
    room_public INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS room_users (
    roomid VARCHAR(50) NOT NULL,
    userid INT NOT NULL,
    room_lock TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS friend_list (
    username VARCHAR(100) NOT NULL,
    friendname VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS block_list (
    username VARCHAR(100) NOT NULL,
    blockname VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS banip (
    ip VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS bancountry (
    b_code VARCHAR(10) NOT NULL
);

CREATE TABLE IF NOT EXISTS ip2country (
    i_from BIGINT NOT NULL,
    i_to BIGINT NOT NULL,
    i_code VARCHAR(10) NOT NULL,
    i_name VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS gallery_movies (
    movie VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS transactions (
    tra_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tra_sender_id INT NOT NULL,
    tra_receiver_id INT NOT NULL,
    tra_amount FLOAT NOT NULL,
    tra_reason INT NOT NULL,
    tra_date BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS reports (
    r_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    r_type INT NOT NULL,
    username VARCHAR(100) NOT NULL,
    r_ip VARCHAR(100) NOT NULL,
    r_date DOUBLE NOT NULL,
    r_var VARCHAR(255) NOT NULL,
    u_ip VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS log_history (
    l_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(100) NOT NULL,
    room VARCHAR(100) NOT NULL,
    l_message TEXT NOT NULL,
    l_date DOUBLE NOT NULL,
    l_ip VARCHAR(100) NOT NULL,
    l_to VARCHAR(100) NOT NULL,
    l_access INT NOT NULL
);

-- Object-model chat (webapp videochat): its tables carry the prefix vc_ (table_prefix in
-- red5/webapps/videochat/WEB-INF/videochat.properties). Columns as its SQL names them.

CREATE TABLE IF NOT EXISTS vc_setting (
    set_property VARCHAR(100) NOT NULL PRIMARY KEY,
    set_value TEXT
);

CREATE TABLE IF NOT EXISTS vc_members (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS vc_members_info (
    uid VARCHAR(20) NOT NULL PRIMARY KEY,
    group_id INT NOT NULL DEFAULT 0,
    online TINYINT NOT NULL DEFAULT 0,
    allow_invisible TINYINT NOT NULL DEFAULT 0,
    invisible TINYINT NOT NULL DEFAULT 0,
    gender VARCHAR(10) NOT NULL DEFAULT '',
    birthday INT NOT NULL DEFAULT 0,
    marital_status INT NOT NULL DEFAULT 0,
    picture VARCHAR(255) NOT NULL DEFAULT '',
    about TEXT,
    city VARCHAR(100) NOT NULL DEFAULT '',
    country VARCHAR(100) NOT NULL DEFAULT '',
    state VARCHAR(100) NOT NULL DEFAULT '',
    last_login BIGINT NOT NULL DEFAULT 0,
    email_verified TINYINT NOT NULL DEFAULT 0,
    banned TINYINT NOT NULL DEFAULT 0,
    ban_release BIGINT NOT NULL DEFAULT 0,
    ip VARCHAR(100) NOT NULL DEFAULT '',
    votes INT NOT NULL DEFAULT 0,
    rate INT NOT NULL DEFAULT 0,
    credits FLOAT NOT NULL DEFAULT 0,
    is_paid TINYINT NOT NULL DEFAULT 0,
    private_message INT NOT NULL DEFAULT 0,
    webcam_access INT NOT NULL DEFAULT 0,
    webcam_free TINYINT NOT NULL DEFAULT 0,
    expiry_date DOUBLE NOT NULL DEFAULT 0,
    salt VARCHAR(100) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS vc_friends_list (
    uid INT NOT NULL,
    friend_uid INT NOT NULL,
    approved VARCHAR(1) NOT NULL DEFAULT '0'
);

CREATE TABLE IF NOT EXISTS vc_tokens (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    uid INT NOT NULL DEFAULT 0,
    username VARCHAR(100) NOT NULL DEFAULT '',
    ip VARCHAR(100) NOT NULL DEFAULT '',
    invisible TINYINT NOT NULL DEFAULT 0,
    timestamp BIGINT NOT NULL DEFAULT 0,
    online TINYINT NOT NULL DEFAULT 0,
    hash VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS vc_user_groups (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    groupname VARCHAR(50) NOT NULL,
    title VARCHAR(100) NOT NULL DEFAULT '',
    priority INT NOT NULL DEFAULT 0,
    is_admin TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS vc_rooms (
    id VARCHAR(50) NOT NULL PRIMARY KEY,
    userid INT NOT NULL DEFAULT 0,
    name VARCHAR(100) NOT NULL DEFAULT '',
    capacity INT NOT NULL DEFAULT 0,
    password VARCHAR(100) NOT NULL DEFAULT '',
    adult TINYINT NOT NULL DEFAULT 0,
    permanent TINYINT NOT NULL DEFAULT 0,
    user_groups VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS vc_reports (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    room_id INT,
    level INT NOT NULL,
    username VARCHAR(100) NOT NULL,
    ip VARCHAR(100) NOT NULL,
    timestamp BIGINT NOT NULL,
    message TEXT
);

CREATE TABLE IF NOT EXISTS vc_transactions (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    userid VARCHAR(20) NOT NULL,
    from_uid VARCHAR(20) NOT NULL,
    to_uid VARCHAR(20) NOT NULL,
    refer_uid INT,
    subject VARCHAR(20) NOT NULL,
    gateway_id INT,
    credits INT NOT NULL,
    price FLOAT NOT NULL DEFAULT 0,
    timestamp BIGINT NOT NULL,
    payment_txn_id VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS vc_ban (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    signature VARCHAR(100) NOT NULL,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    timestamp BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS vc_ip2country (
    i_from BIGINT NOT NULL,
    i_to BIGINT NOT NULL,
    i_name VARCHAR(100) NOT NULL,
    i_code VARCHAR(10) NOT NULL
);
