/*
 * Routes the result of a Shoutcast lookup for one AudioItem back to the Audio174999 screen. Info
 * goes to showTrackInfo, and the two status-page error codes store the URL in lastTrackHtml.
 */
package com.fennorex.aghanimihjdi201;

   final class Audio174999_ShoutcastInfoCallback
     implements ShoutcastInfoTask.PlaylistCallback
   {
     
     Audio174999_ShoutcastInfoCallback(Audio174999 audio, AudioItem item) {
       this.audio = audio;
       this.audioItem = item;
     }

     @Override
     public final void onShoutcastInfo(ShoutcastInfo info)
     {
       // The item captured at construction is passed along, so the dialog describes the track the
       // lookup was started for.
       this.audio.showTrackInfo(this.audioItem, info);
     }

     @Override
     public final void onShoutcastError(String url, int code)
     {
       // Only these two codes store the stream URL in lastTrackHtml. Every other error code is dropped and
       // has no effect.
       switch (code)
       {
       case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
         this.audio.lastTrackHtml = url;
         break;
       case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
         this.audio.lastTrackHtml = url;
       }
     }
     
     final Audio174999 audio;
     final AudioItem audioItem;
   }
