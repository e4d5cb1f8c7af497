/*
 * Talks to a remote sync service over HTTPS with hand-built multipart/form-data POSTs to one
 * endpoint, covering login, a batch upload of notes with photos, a pull of remote changes, and a
 * delete. Each request first counts its exact body size with fieldBytes and utf8Length, then sets
 * fixed-length streaming, so the parts written by field, write and fileHeader must match that
 * count byte for byte. Responses are read up to MAX_RESPONSE_BYTES and parsed as JSON, and a
 * non-2xx status becomes an HttpFailure that carries the status. Downloaded photos stream into a
 * hidden .part file that is renamed into place only after its size checks pass.
 */
package com.rennevel.canvassinggo;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RennevelSync {
/**
 * 8 MiB, that is 8,388,608 bytes, enforced by read while a response body accumulates in memory.
 */
static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
/**
 * 100 MiB (104,857,600 bytes), used three ways: the running total of photo file sizes in send, the
 * full multipart body length in send, and each single downloaded photo.
 */
private static final long MAX_SYNC_PHOTO_BYTES = 100L * 1024L * 1024L;
private RennevelSync() { }
/**
 * Sends username, password and authOnly=true, and returns the whole response JSON after checking
 * for success and an account object. The account object may gain an avatarData field along the
 * way.
 */
static JSONObject login(Context context,String username,String password)throws Exception{
String boundary="----CanvassingGoLogin"+UUID.randomUUID().toString().replace("-","");
String ending="--"+boundary+"--\r\n";
// Counts the same three fields in the same order that the body writes below, plus the closing
// boundary. If a field is added or reordered in one place but not the other, the fixed-length
// stream will not match.
long contentLength=fieldBytes(boundary,"username",username)+fieldBytes(boundary,"password",password)+fieldBytes(boundary,"authOnly","true")+utf8Length(ending);
HttpsURLConnection connection=openHttps(endpoint(context));
try{
connection.setRequestMethod("POST");connection.setConnectTimeout(20000);connection.setReadTimeout(30000);connection.setDoOutput(true);connection.setRequestProperty("Accept","application/json");
connection.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);connection.setFixedLengthStreamingMode(contentLength);
try(OutputStream stream=new BufferedOutputStream(connection.getOutputStream())){field(stream,boundary,"username",username);field(stream,boundary,"password",password);field(stream,boundary,"authOnly","true");write(stream,ending);stream.flush();}
// The body is parsed before the status is checked, so an error response that is not JSON raises
// the generic IOException rather than an HttpFailure with its status.
int status=connection.getResponseCode();String response=readResponse(connection,status);JSONObject json;try{json=new JSONObject(response);}catch(JSONException error){throw new IOException("Rennevel belum menyediakan layanan login Canvassing Go.");}
if(status<200||status>=300)throw new HttpFailure(status,json.optString("message","Login Rennevel gagal."));
// The avatar is fetched only on a good login, and any failure there is swallowed so that login
// still succeeds without avatarData.
if(!json.optBoolean("success")||json.optJSONObject("account")==null)throw new IOException("Jawaban login Rennevel tidak lengkap.");JSONObject account=json.getJSONObject("account");try{loadAvatar(context,account);}catch(Exception ignored){}return json;
}finally{connection.disconnect();}}
/**
 * Accepts only a plain file name directly under /uploads/avatars/ and returns silently for a
 * slash, a backslash, "..", an empty name, a non-image type, or more than 512 KiB (524,288 bytes).
 * The size is checked against the declared length, which is -1 when unknown and so passes, and
 * again while reading. The result is a data URI whose type drops any parameters, so "image/png;
 * q=1" becomes "image/png".
 */
private static void loadAvatar(Context context,JSONObject account)throws Exception{String path=account.optString("avatarPath","");if(!path.startsWith("/uploads/avatars/"))return;String file=path.substring("/uploads/avatars/".length());if(file.isEmpty()||file.contains("/")||file.contains("\\")||file.contains(".."))return;HttpsURLConnection connection=openHttps(origin(context)+"/api/public/property-photo/avatars/"+Uri.encode(file,"-_.~")+"?w=160");try{connection.setConnectTimeout(10000);connection.setReadTimeout(15000);connection.setRequestProperty("Accept","image/webp,image/jpeg,image/png");int status=connection.getResponseCode();int maxBytes=512*1024;if(status<200||status>=300||connection.getContentLength()>maxBytes)return;String type=connection.getContentType();if(type==null||!type.toLowerCase(Locale.ROOT).startsWith("image/"))return;try(InputStream stream=connection.getInputStream(); ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] buffer=new byte[8192];int read;while((read=stream.read(buffer))!=-1){if(output.size()+read>maxBytes)return;output.write(buffer,0,read);}if(output.size()>0)account.put("avatarData","data:"+type.split(";",2)[0]+";base64,"+Base64.encodeToString(output.toByteArray(),Base64.NO_WRAP));}
}finally{connection.disconnect();}}
private static String endpoint(Context context){return origin(context)+"/api/canvasing/mobile-sync";}
/**
 * Base URL for every request and photo path in this class, with no trailing slash, because the
 * callers append paths that start with "/".
 */
static String origin(Context context){
return "https://sync.example";
}
/**
 * With redirects off, a 3xx reaches the callers as a non-2xx status. It then surfaces as an
 * HttpFailure, or as an IOException if its body is not JSON.
 */
static HttpsURLConnection openHttps(String url)throws IOException{
HttpsURLConnection connection=(HttpsURLConnection)new URL(url).openConnection();
connection.setInstanceFollowRedirects(false);
return connection;
}
/**
 * Accepts 1 to 20 notes. Each note's photos become file parts named
 * photo_<noteIndex>_<photoIndex>, and the manifest lists those names under the note's photos key,
 * so the third photo of the second note is "photo_1_2".
 */
static JSONObject send(Context context,List<JSONObject>notes,String username,String password)throws Exception{
if(notes.isEmpty()||notes.size()>20)throw new IOException("Pilih 1–20 catatan per kiriman.");
String boundary="----CanvassingGo"+UUID.randomUUID().toString().replace("-","");List<FilePart>files=new ArrayList<>();JSONArray manifest=new JSONArray();
// The photo byte total accumulates across all notes. A missing photo file or an exceeded limit
// aborts the whole batch before any connection opens.
long photoBytes=0;for(int noteIndex=0;noteIndex<notes.size();noteIndex++){JSONObject note=notes.get(noteIndex);JSONArray keys=new JSONArray();JSONArray photos=note.optJSONArray("photos");if(photos!=null)for(int photoIndex=0;photoIndex<photos.length();photoIndex++){File input=PhotoStorage.read(context,photos.optString(photoIndex));if(!input.isFile())throw new IOException("Foto catatan "+note.optString("name")+" tidak tersedia.");photoBytes+=input.length();if(photoBytes>MAX_SYNC_PHOTO_BYTES)throw new IOException("Ukuran foto maksimal 100 MB per kiriman.");String key="photo_"+noteIndex+"_"+photoIndex;keys.put(key);files.add(new FilePart(key,input));}
// mapType and mapStatus throw on unrecognised values, so one bad note also fails the batch before
// sending. Latitude and longitude come from splitting the location text.
String[]coordinates=coordinates(note.optString("location"));JSONArray phones=new JSONArray();for(String phone:Records.phones(note))phones.put(phone);manifest.put(new JSONObject().put("localId",note.optString("id")).put("updated",note.optLong("updated",0)).put("remoteUpdatedAt",note.optString("rennevelRemoteUpdatedAt")).put("force",note.optBoolean("rennevelForceUpload")).put("name",note.optString("name")).put("type",mapType(note.optString("type"))).put("status",mapStatus(note.optString("status"))).put("rejectReason",note.optString("rejectReason")).put("address",note.optString("address")).put("latitude",coordinates[0]).put("longitude",coordinates[1]).put("vendorName",note.optString("vendor")).put("facing",note.optString("facing")).put("phones",phones).put("photos",keys));}
long contentLength=fieldBytes(boundary,"username",username)+fieldBytes(boundary,"password",password)+fieldBytes(boundary,"manifest",manifest.toString())+utf8Length("--"+boundary+"--\r\n");
// Each file part counts its header, the file's current length, and 2 for the CRLF written after
// its bytes.
for(FilePart part:files){contentLength+=utf8Length(fileHeader(boundary,part))+part.file.length()+2;}
// This limit covers the whole body, including fields and headers, so it is stricter than the
// photo-only check: 100 MB of photos plus the manifest would fail here.
if(contentLength>MAX_SYNC_PHOTO_BYTES)throw new IOException("Ukuran total sinkronisasi maksimal 100 MB per kiriman.");HttpsURLConnection connection=openHttps(endpoint(context));
try{connection.setRequestMethod("POST");connection.setConnectTimeout(30000);connection.setReadTimeout(120000);connection.setDoOutput(true);connection.setRequestProperty("Accept","application/json");
connection.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);connection.setFixedLengthStreamingMode(contentLength);
// Writes the credentials, then the manifest, then each file part in list order, mirroring exactly
// what the length calculation counted.
try(OutputStream stream=new BufferedOutputStream(connection.getOutputStream())){field(stream,boundary,"username",username);field(stream,boundary,"password",password);field(stream,boundary,"manifest",manifest.toString());byte[]buffer=new byte[65536];for(FilePart part:files){write(stream,fileHeader(boundary,part));try(FileInputStream input=new FileInputStream(part.file);BufferedInputStream buffered=new BufferedInputStream(input)){int read;while((read=buffered.read(buffer))!=-1)stream.write(buffer,0,read);}write(stream,"\r\n");}write(stream,"--"+boundary+"--\r\n");stream.flush();}
int status=connection.getResponseCode();String responseText=readResponse(connection,status);JSONObject response;try{response=new JSONObject(responseText);}catch(JSONException error){throw new IOException("Rennevel mengirim jawaban yang tidak dapat dibaca.");}
if(status<200||status>=300)throw new HttpFailure(status,response.optString("message","Sinkronisasi gagal (HTTP "+status+")."));
// A 2xx response without a results array is treated as a failure, even if it reports success.
JSONArray results=response.optJSONArray("results");if(results==null)throw new IOException("Jawaban sinkronisasi tidak lengkap.");
// Stamp each accepted result with the send time and the local edit time it carried.
String transmittedAt=Long.toString(System.currentTimeMillis());for(int i=0;i<results.length();i++){JSONObject result=results.optJSONObject(i);if(result!=null&&result.optBoolean("success")){result.put("syncedAt",transmittedAt);JSONObject note=null;for(JSONObject candidate:notes)if(candidate.optString("id").equals(result.optString("localId"))){note=candidate;break;}if(note!=null)result.put("phoneUpdatedAt",note.optLong("updated",0));}}return response;
} finally { connection.disconnect(); }
}
// Ask which notes changed outside the phone.
static JSONObject pull(Context context,List<JSONObject>notes,String username,String password)throws Exception{
String boundary="----CanvassingGoPull"+UUID.randomUUID().toString().replace("-","");JSONArray manifest=new JSONArray();
// Only notes that already have a remote id are listed. When none do, the manifest is sent as an
// empty array "[]" rather than skipped.
for(JSONObject note:notes)if(!note.optString("rennevelRemoteId").isEmpty())manifest.put(new JSONObject().put("localId",note.optString("id")).put("remoteUpdatedAt",note.optString("rennevelRemoteUpdatedAt")));
// Sends mode=pull with each note's local id and last known remote timestamp. Unlike delete, it
// returns any 2xx JSON without checking a success flag.
String ending="--"+boundary+"--\r\n";long length=fieldBytes(boundary,"username",username)+fieldBytes(boundary,"password",password)+fieldBytes(boundary,"mode","pull")+fieldBytes(boundary,"manifest",manifest.toString())+utf8Length(ending);HttpsURLConnection connection=openHttps(endpoint(context));try{connection.setRequestMethod("POST");connection.setConnectTimeout(20000);connection.setReadTimeout(60000);connection.setDoOutput(true);connection.setRequestProperty("Accept","application/json");connection.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);connection.setFixedLengthStreamingMode(length);try(OutputStream stream=new BufferedOutputStream(connection.getOutputStream())){field(stream,boundary,"username",username);field(stream,boundary,"password",password);field(stream,boundary,"mode","pull");field(stream,boundary,"manifest",manifest.toString());write(stream,ending);}int status=connection.getResponseCode();String response=readResponse(connection,status);JSONObject json;try{json=new JSONObject(response);}catch(JSONException error){throw new IOException("Jawaban perubahan Rennevel tidak dapat dibaca.");}if(status<200||status>=300)throw new HttpFailure(status,json.optString("message","Gagal mengambil perubahan Rennevel."));return json;}finally{connection.disconnect();}
}
// Tell the website that the note was removed on the phone.
static JSONObject delete(Context context,String localId,String remoteId,String scope,String username,String password)throws Exception{
// Sends mode=delete with both ids and the scope. Even a 2xx response must carry success=true,
// otherwise its message is thrown as an IOException.
String boundary="----CanvassingGoDelete"+UUID.randomUUID().toString().replace("-","");String ending="--"+boundary+"--\r\n";long length=fieldBytes(boundary,"username",username)+fieldBytes(boundary,"password",password)+fieldBytes(boundary,"mode","delete")+fieldBytes(boundary,"localId",localId)+fieldBytes(boundary,"remoteId",remoteId)+fieldBytes(boundary,"scope",scope)+utf8Length(ending);HttpsURLConnection connection=openHttps(endpoint(context));try{connection.setRequestMethod("POST");connection.setConnectTimeout(20000);connection.setReadTimeout(30000);connection.setDoOutput(true);connection.setRequestProperty("Accept","application/json");connection.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);connection.setFixedLengthStreamingMode(length);try(OutputStream stream=new BufferedOutputStream(connection.getOutputStream())){field(stream,boundary,"username",username);field(stream,boundary,"password",password);field(stream,boundary,"mode","delete");field(stream,boundary,"localId",localId);field(stream,boundary,"remoteId",remoteId);field(stream,boundary,"scope",scope);write(stream,ending);}int status=connection.getResponseCode();String response=readResponse(connection,status);JSONObject json;try{json=new JSONObject(response);}catch(JSONException error){throw new IOException("Jawaban penghapusan Rennevel tidak dapat dibaca.");}if(status<200||status>=300)throw new HttpFailure(status,json.optString("message","Penghapusan sinkronisasi gagal."));if(!json.optBoolean("success"))throw new IOException(json.optString("message","Penghapusan sinkronisasi gagal."));return json;}finally{connection.disconnect();}
}
static String downloadPhoto(Context context,String photoPath)throws Exception{
// photoPath is appended straight to the origin, so it must begin with "/".
return downloadPhoto(context,photoPath,openHttps(origin(context)+photoPath));
}
/**
 * Returns the storage-relative path "photos/<uuid>.jpg". The .jpg name is used whatever image type
 * the server reports.
 */
static String downloadPhoto(Context context,String photoPath,HttpsURLConnection connection)throws Exception{
try{
connection.setConnectTimeout(20000);
connection.setReadTimeout(60000);
connection.setRequestProperty("Accept","image/jpeg,image/webp,image/png");
int status=connection.getResponseCode();
if(status<200||status>=300){
// On an error status the response body is folded into the exception message.
String message=readResponse(connection,status);
throw new IOException("Foto dari Rennevel gagal diunduh (HTTP "+status+"). "+message);
}
String type=connection.getContentType();
if(type==null||!type.toLowerCase(Locale.ROOT).startsWith("image/"))throw new IOException("Rennevel mengirim berkas yang bukan foto.");
// -1 means the server gave no length, which skips both the early size rejection and the
// exact-length check in copyPhotoResponse.
long declaredBytes=connection.getContentLengthLong();
if(declaredBytes>MAX_SYNC_PHOTO_BYTES)throw new IOException("Ukuran foto Rennevel melebihi batas 100 MB.");
String name=UUID.randomUUID()+".jpg";
String relative="photos/"+name;
File output=PhotoStorage.destination(context,relative);
// The temporary file sits in the same directory as the final file, so renameTo only moves the name
// within one directory. The leading dot hides it from ordinary listings.
File temporary=new File(output.getParentFile(),"."+name+".part");
try{
copyPhotoResponse(connection.getInputStream(),temporary,declaredBytes);
if(!temporary.renameTo(output))throw new IOException("Foto tidak dapat disimpan di Android/data.");
}catch(Throwable error){
temporary.delete();
throw error;
}
return relative;
}finally{
connection.disconnect();
}
}
static void copyPhotoResponse(InputStream source,File temporary,long declaredBytes)throws IOException{
copyPhotoResponse(source,temporary,declaredBytes,MAX_SYNC_PHOTO_BYTES);
}
/**
 * On any failure the temporary file is deleted through the success flag. The copy fails if the
 * declared size already exceeds the maximum, if the running count passes it, if fewer than 4 bytes
 * arrive, or if a known declared size differs from the count. For example, a declared 5000 with
 * 4096 received fails as a cut-off download.
 */
static void copyPhotoResponse(InputStream source,File temporary,long declaredBytes,long maximumBytes)throws IOException{
if(declaredBytes>maximumBytes)throw new IOException("Ukuran foto Rennevel melebihi batas.");
boolean success=false;
try{
try(InputStream input=new BufferedInputStream(source); FileOutputStream destination=new FileOutputStream(temporary)){
byte[] buffer=new byte[65536];
long bytes=0;int count;
while((count=input.read(buffer))!=-1){
bytes+=count;
if(bytes>maximumBytes)throw new IOException("Ukuran foto Rennevel melebihi batas.");
destination.write(buffer,0,count);
}
// Forces the bytes to storage before the final checks, so a file that passes them is durable
// before it is renamed into place.
destination.getFD().sync();
if(bytes<4)throw new IOException("Foto Rennevel kosong atau tidak lengkap.");
if(declaredBytes>=0&&bytes!=declaredBytes)throw new IOException("Foto Rennevel terputus sebelum selesai diunduh.");
}
success=true;
}finally{
if(!success)temporary.delete();
}
}
private static String mapType(String value)throws IOException{switch(value){case "Jual":return "JUAL";case "Sewa":return "SEWA";case "Jual / Sewa":return "JUAL_SEWA";default:throw new IOException("Tipe transaksi tidak dikenal.");}}
private static String mapStatus(String value)throws IOException{switch(value){case "Disetujui":return "APPROVED";case "Ditolak":return "REJECT";case "Sudah dihubungi":return "CONTACTED";case "Melalui agen":return "BY_AGENT";case "Belum dihubungi":return "PENDING";default:throw new IOException("Status catatan tidak dikenal.");}}
/**
 * Splits "lat, lng" at the first comma and trims each side, so "-6.2, 106.8" gives
 * ["-6.2","106.8"]. Text without a comma, including an empty string, yields two empty strings.
 */
private static String[]coordinates(String value){String[]parts=value.split(",",2);return parts.length==2?new String[]{parts[0].trim(),parts[1].trim()}:new String[]{"",""};}
/**
 * Writes one text part as a boundary line, headers, a blank line, the value, and CRLF. fieldBytes
 * must describe exactly these bytes.
 */
private static void field(OutputStream stream,String boundary,String name,String value)throws IOException{write(stream,"--"+boundary+"\r\nContent-Disposition: form-data; name=\""+name+"\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");write(stream,value);write(stream,"\r\n");}
/**
 * The +2 is the CRLF that field writes after the value.
 */
private static long fieldBytes(String boundary,String name,String value){return utf8Length("--"+boundary+"\r\nContent-Disposition: form-data; name=\""+name+"\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n")+utf8Length(value)+2;}
/**
 * Every file part gets the same filename and an image/jpeg type regardless of the file's actual
 * contents.
 */
private static String fileHeader(String boundary,FilePart part){return "--"+boundary+"\r\nContent-Disposition: form-data; name=\""+part.key+"\"; filename=\"canvassing-go.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n";}
/**
 * Counts UTF-8 bytes, not characters, because Content-Length is in bytes: "é" counts as 2.
 */
private static int utf8Length(String value){return value.getBytes(StandardCharsets.UTF_8).length;}
private static void write(OutputStream stream,String value)throws IOException{stream.write(value.getBytes(StandardCharsets.UTF_8));}
/**
 * Reads the input stream for 2xx and the error stream otherwise, then disconnects, so every
 * caller's own later disconnect in its finally block repeats that step.
 */
private static String readResponse(HttpsURLConnection connection,int status)throws IOException{try{return read(status>=200&&status<300?connection.getInputStream():connection.getErrorStream());}finally{connection.disconnect();}}
/**
 * A null stream, such as an absent error body, yields "". The body is decoded as UTF-8 and fails
 * once it passes MAX_RESPONSE_BYTES, and the stream is closed in every case.
 */
static String read(InputStream stream)throws IOException{if(stream==null)return "";try(ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[]buffer=new byte[8192];int read;long total=0;while((read=stream.read(buffer))!=-1){total+=read;if(total>MAX_RESPONSE_BYTES)throw new IOException("Jawaban Rennevel melebihi batas ukuran aman.");output.write(buffer,0,read);}return output.toString("UTF-8");}finally{stream.close();}}
/**
 * HttpFailure keeps the HTTP status so callers can tell server rejections apart from other
 * IOExceptions. FilePart pairs a multipart field name with the photo file streamed under it.
 */
static final class HttpFailure extends IOException{final int status;HttpFailure(int status,String message){super(message);this.status=status;}}private static final class FilePart{final String key;final File file;FilePart(String key,File file){this.key=key;this.file=file;}}}
